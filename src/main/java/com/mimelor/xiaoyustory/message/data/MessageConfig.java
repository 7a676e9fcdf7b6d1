/*
 * Groups public, unchecked message fields; the two constants supply messageType values, though any
 * string can be stored.
 */
package com.mimelor.xiaoyustory.message.data;

import java.io.File;

public class MessageConfig {
	public static final String TYPE_MESSAGE_TEXT = "TEXT";
	public static final String TYPE_MESSAGE_MP3 = "MP3";

	public String messageType;
	public String content;
	public String voice;
	public String voiceTime;
	public User whoReply;
	public File voiceFile;
}
