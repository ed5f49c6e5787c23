package com.melrodor.sdk.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ICC_AES {

	public static String decrypt(String seed, String encrypted) {
        try {
            // decode with base64
            byte[] encrypted1 = Base64.decode(encrypted, Base64.DEFAULT);

            byte[] result = decrypt(seed.getBytes("UTF-8"),encrypted1);
            return new String(result,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static byte[] decrypt(byte[] keyStr, byte[] rawKey) throws Exception {
        byte[] raw = getRawKey(keyStr);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(rawKey);
        return decrypted;
    }

    public static String encrypt(String seed, String rawKey) {
        try {
        	byte[] result = encrypt(seed.getBytes("UTF-8"),rawKey.getBytes("UTF-8"));

            return new String(Base64.encode(result, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] encrypt(byte[] keyStr, byte[] rawKey) throws Exception {
        byte[] raw = getRawKey(keyStr);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(rawKey);
        return encrypted;
    }

    protected static byte[] getRawKey(byte[] seed) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(seed);
        return md.digest();
    }
}
