/*
 * Gives device identifiers: a per-installation UUID kept in a file in the app's files directory
 * and cached on the instance, plus the telephony device ID and SIM serial. The telephony getters
 * return null when the service is missing or the call throws, for example without phone-state
 * permission.
 */
package com.common.commontool.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceUtil {

	/**
	 * Synchronized so that two threads on one instance cannot both create the file and read
	 * different IDs; the cache is per instance.
	 */
	public final synchronized String getInstallationId(Context context) {
		if (installationId == null) {
			File installationFile = new File(context.getFilesDir(), "INSTALLATION");
			try {
				// The first call writes a random UUID; later calls read the same file, so the ID
				// stays the same until the app's files are removed.
				if (!installationFile.exists()) {
					FileOutputStream fileoutputstream = new FileOutputStream(installationFile);
					fileoutputstream.write(UUID.randomUUID().toString().getBytes());
					fileoutputstream.close();
				}
				RandomAccessFile randomaccessfile = new RandomAccessFile(installationFile, "r");
				byte abyte0[] = new byte[(int) randomaccessfile.length()];
				randomaccessfile.readFully(abyte0);
				randomaccessfile.close();
				installationId = new String(abyte0);
			} catch (Exception exception) {
				// I/O failure propagates unchecked and leaves the cache null, so the next call
				// tries the file again.
				throw new RuntimeException(exception);
			}
		}
		return installationId;
	}

	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
			}
		} catch (Exception ex) {
			// do nothing
		}
		return deviceId;
	}

	public static String getSimSerial(Context context) {
		String simSerialId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				simSerialId = tm.getSimSerialNumber();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return simSerialId;
	}

	private String installationId = null;
}
