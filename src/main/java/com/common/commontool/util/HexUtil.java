/*
 * Masks each byte to 0..255 and writes it as two lowercase digits, so bytes {-1, 10} give "ff0a".
 */
package com.common.commontool.util;

public final class HexUtil {

    /** Lowercase hex of the bytes; "" for null. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }
}
