/*
 * Gates warn and verbose messages by an enabled flag and a minimum level, then takes the calling
 * method, file and line from a new stack trace and puts them before the message. The caller
 * details live in static fields that captureCaller sets just before formatMessage reads them.
 */
package com.common.commontool.util;

import android.support.annotation.Nullable;

public final class Logger {
	
	/**
	 * Same values as android.util.Log.VERBOSE and WARN; a message passes when logLevel is at or
	 * below its level, so logLevel 3 lets warnings through but not verbose messages.
	 */
	private final static int VERBOSE = 2;
	private final static int WARN = 5;
	
	private static boolean loggingEnabled;
	
	private static int logLevel;
	private static String fileName, methodName;
	private static int lineNumber;
	
	private static String formatMessage(final String logMessage) {
		return new StringBuffer().append(methodName)
		                         .append("(")
		                         .append(fileName)
		                         .append(":")
		                         .append(lineNumber)
		                         .append(")")
		                         .append(logMessage)
		                         .toString();
	}
	
	private static void captureCaller(final StackTraceElement[] elements) {
		// Index 0 is logWarn or logVerbose, where the Throwable was made, so index 1 is their
		// direct caller.
		fileName = elements[1].getFileName();
		methodName = elements[1].getMethodName();
		lineNumber = elements[1].getLineNumber();
	}
	
	public static void logWarn(final @Nullable String logMessage) {
		if (!loggingEnabled) {
			return;
		}
		if (logLevel <= Logger.WARN) {
			captureCaller(new Throwable().getStackTrace());
			formatMessage(logMessage);
		}
	}
	
	public static void logVerbose(final @Nullable String logMessage) {
		if (!loggingEnabled) {
			return;
		}
		if (logLevel <= Logger.VERBOSE) {
			captureCaller(new Throwable().getStackTrace());
			formatMessage(logMessage);
		}
	}
}
