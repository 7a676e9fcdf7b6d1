/*
 * Builds an encrypted token and a request signature. buildToken joins a random number, encryToken,
 * the user id, ip and mac with "$" and encrypts the string under a DESede key derived from the
 * public key; buildSign chains two DigestUtil.sha256 calls.
 */
package com.mimelor.xiaoyustory.util;

import android.content.Context;

import com.common.commontool.util.DigestUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.mimelor.xiaoyustory.codec.DesEncryptor;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * 口令加密辅助类
 * 
 */
public final class TokenUtil {
	/** log tag */
	private static final String TAG = TokenParams.class.getSimpleName();

	public static String buildToken(Context context, String userId, String publickey, String encryToken) {
		String ip = NetworkUtils.getIpAddress(context);
		if (null == ip) {
			ip = PreferenceUtil.getString(context, "ipAddress", "127.0.0.1");
		} else {
			PreferenceUtil.putString(context, "ipAddress", ip);
		}
		String mac = NetworkUtils.getMacAddress(context);
		if (null == mac) {
			mac = PreferenceUtil.getString(context, "macAddress", "");
		}
		// Keys longer than 48 characters keep only their last 48.
		if (null != publickey && publickey.length() > 48) {
			publickey = publickey.substring(publickey.length() - 48, publickey.length());
		}
		// token参数
		String random = "";
		String stbId = userId;
		// 对token参数进行加密获取token
		int max = 99999999;
		int min = 100000;
		SecureRandom rand = new SecureRandom();
		// nextInt(max) gives 0 to 99999998; modulo 99900000 plus 100000 puts the result in 100000
		// to 99999999.
		random = String.valueOf((rand.nextInt(max) % (max - min + 1) + min));
		DesEncryptor encryEncrypt = new DesEncryptor();
		try {
			StringBuffer buffer = new StringBuffer(publickey);
			// Keys of 25 to 48 characters are padded with "0" to 48 and passed through hexToBytes;
			// keys of 24 or fewer are padded to 24 and their raw bytes used.
			if (buffer.length() > 24) {
				while (buffer.length() < 48) {
					buffer.append("0");
				}
			} else {
				while (buffer.length() < 24) {
					buffer.append("0");
				}
			}
			SecretKeySpec secretkey = null;
			if (buffer.length() <= 24) {
				secretkey = new SecretKeySpec(buffer.toString().getBytes(), "DESede");
			} else {
				secretkey = new SecretKeySpec(DesEncryptor.hexToBytes(buffer.toString()), "DESede");
			}
			encryEncrypt.key = secretkey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		TokenParams params = new TokenParams();
		params.random = random;
		params.encryToken = encryToken;
		params.userId = userId;
		params.stbId = stbId;
		params.ip = ip;
		params.mac = mac.toLowerCase();
		params.reserved = "SV";
		// Layout: random$encryToken$userId$userId$ip$mac$SV, since stbId repeats userId and mac is
		// lowercased.
		String token = params.random + "$" + params.encryToken + "$" + params.userId + "$" + params.stbId + "$"
				+ params.ip + "$" + params.mac + "$" + params.reserved;
		return encryEncrypt.encryptToHex(token);
	}

	/**
	 * JSON串的sign获取
	 */
	public static String buildSign(String sign, String publicKey) {
		// The signature hashes sign, then hashes publicKey followed by that digest.
		String sign2 = DigestUtil.sha256(sign);
		String sign3 = DigestUtil.sha256(publicKey + sign2);
		return sign3;
	}

	private static class TokenParams {
		String random;
		String encryToken;
		String userId;
		String stbId;
		String ip;
		String mac;
		String reserved;

		@Override
		public String toString() {
			return "random=" + random + ", encryToken" + encryToken + ", userId=" + userId + ", stbId=" + stbId
					+ ", ip=" + ip + ", mac=" + mac + ", resevered=" + reserved;
		}
	}

}
