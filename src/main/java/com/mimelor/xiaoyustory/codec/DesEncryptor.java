/*
 * Encrypts text with Triple DES (DESede) under the key in the public field and returns the
 * ciphertext as lowercase hex; separately, turns a hex string back into raw bytes. encryptToHex
 * calls the private encrypt, so key must be set before the first call. hexToBytes is static and
 * uses no key.
 */
package com.mimelor.xiaoyustory.codec;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * DESede加密器
 */
public final class DesEncryptor {

    /**
     * Read on every encrypt call; while it is null, cipher init throws and encrypt returns null.
     */
    public Key key;

    /**
     * Description 根据键值进行加密
     */
    private byte[] encrypt(byte[] data) {
        try {            // Get a cipher object.

            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // encrypt the plaintext
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Description 根据键值进行Hex编码加密
     */
    public String encryptToHex(String strString) {
        String strResult = "";
        try {
            byte[] strData = strString.getBytes();
            byte[] encryptData = encrypt(strData);

            // If encrypt returned null, reading length throws here, and the catch turns the result
            // into an empty string.
            int cnt = encryptData.length;
            StringBuffer sb = new StringBuffer(cnt * 2);
            for (int i = 0; i < cnt; i++) {
                // Bytes are signed, so the loop lifts negatives into 0..255: byte -1 becomes 255
                // and prints as "ff".
                int value = encryptData[i];
                while (value < 0)
                    value += 256;

                // Pads single-digit values so each byte takes two characters: 10 gives "0a".
                if (value < 16)
                    sb.append("0");

                String temp = Integer.toString(value, 16);
                sb.append(temp);
            }
            strResult = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            strResult = "";
        }

        return strResult;
    }

    /**
     * Description 十六进制字符串转成字节数组
     */
    public static byte[] hexToBytes(String hexcode) {
        byte[] result;

        if (hexcode != null && !hexcode.trim().equals("")) {
            byte[] data = hexcode.getBytes();

            // Two hex characters make one byte: "0aff" yields {10, -1}.
            result = new byte[data.length / 2];

            for (int index = 0; index < data.length; index += 2) {
                String hexstr = new String(data, index, 2);
                byte b = (byte) Integer.parseInt(hexstr, 16);
                result[index / 2] = b;
            }
        } else {
            result = new byte[0];
        }
        return result;

    }
}
