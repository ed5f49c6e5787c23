/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character lowercase hex digest, or an
 * empty string if the algorithm is unavailable.
 */
package com.melrodor.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Utils {
    public static String MD5(String s) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // A null input throws NullPointerException here.
        byte[] param = s.getBytes(StandardCharsets.UTF_8);

        byte[] b = digest.digest(param);
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            int t = b[i] & 0xFF;//将有符号数转为int无符号数
            if (t < 16) {//小于16的补0，比如0X0f如不补0会被拼到一起
                buf.append("0");
            }

            // Each byte becomes exactly two hex digits, e.g. 0x0f gives "0f".
            buf.append(Integer.toHexString(t));
        }

        return buf.toString();
    }
}
