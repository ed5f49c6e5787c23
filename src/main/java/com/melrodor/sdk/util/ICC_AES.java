/*
 * Encrypts and decrypts text with AES, using the MD5 digest of the seed as the key, so any seed
 * length gives a 16-byte key. The string methods wrap the byte methods: encrypt Base64-encodes the
 * ciphertext, and decrypt Base64-decodes before deciphering. Both string methods return an empty
 * string on any failure. Text only round-trips when both sides use the same seed.
 */
package com.melrodor.sdk.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ICC_AES {

	public static String decrypt(String seed, String encrypted) {
        try {
            // decode with base64
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);

            // The seed is UTF-8 encoded before hashing, so the same seed text gives the same key
            // on every device.
            byte[] result = decrypt(seed.getBytes("UTF-8"),encryptedBytes);
            return new String(result,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static byte[] decrypt(byte[] seed, byte[] encrypted) throws Exception {
        byte[] raw = getRawKey(seed);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String encrypt(String seed, String content) {
        try {
        	byte[] result = encrypt(seed.getBytes("UTF-8"),content.getBytes("UTF-8"));

            return new String(Base64.encode(result, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] encrypt(byte[] seed, byte[] content) throws Exception {
        byte[] raw = getRawKey(seed);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(content);
        return encrypted;
    }

    protected static byte[] getRawKey(byte[] seed) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(seed);
        return md.digest();
    }
}
