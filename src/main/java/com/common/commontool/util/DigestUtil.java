/*
 * Hashes a string's default-charset bytes with MessageDigest and turns the digest into hex through
 * HexUtil. Null or empty input returns an empty string without hashing.
 */
package com.common.commontool.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

	public static String sha256(String data) {
		if (data == null || data.length() == 0) {
			return "";
		}
		byte[] in = data.getBytes();
		byte[] buffer = digest(in, "SHA256");
		String result = HexUtil.toHex(buffer);
		return result;
	}

	private static byte[] digest(byte[] in, String algorithm) {
		byte[] out = null;
		// Null or empty input, or an algorithm name the providers do not know, yields null.
		if (in == null || in.length <= 0) {
			return out;
		}
		try {

			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(in);
			out = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return out;
	}
}
