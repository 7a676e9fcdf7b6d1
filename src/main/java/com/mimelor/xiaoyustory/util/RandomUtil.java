/*
 * Produces random values: an opaque color, an int, and a string built from two random bytes
 * decoded as GBK.
 */
package com.mimelor.xiaoyustory.util;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * 随机工具类
 * 
 */
public final class RandomUtil {
	public static int randomColor() {
		// Each color channel lies in 56 to 155 and alpha is fully opaque.
		return Color.argb(255, (int) (Math.random() * 100 + 56), (int) (Math.random() * 100 + 56),
				(int) (Math.random() * 100 + 56));
	}

	public static int randomInt() {
		return new Random().nextInt();
	}

	public static String randomChineseChar() {
		String str = "";
		int hightPos;
		int lowPos;
		for (int i = 0; i <= 0; i++) {
			String ss = null;
			Random rd = new Random();
			// The loop runs once; the first byte lies in 176 to 214 and the second in 161 to 253
			// before GBK decoding.
			hightPos = (176 + Math.abs(rd.nextInt(39)));
			lowPos = (161 + Math.abs(rd.nextInt(93)));
			byte[] b = new byte[2];
			b[0] = (new Integer(hightPos).byteValue());
			b[1] = (new Integer(lowPos).byteValue());
			try {
				ss = new String(b, "GBk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			str = str + ss;
		}
		return str;
	}
}
