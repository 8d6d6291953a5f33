/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, keyed by the bytes of
 * a secret string and using the IV constant. Both methods catch every exception, print it and
 * return null.
 */
package com.melnovio.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String IV = "1234567891234567";

    /**
     * The key is secret.getBytes() in the platform charset and must come to 16, 24 or 32 bytes. A
     * wrong key length, a null secret, a different key or damaged input all end in a null result.
     */
    public static byte[] decrypt(String secret, byte[] ss) {
        byte[] kkk = null;
        try {
            byte[] secretKey = secret.getBytes();
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            byte[] sKey = IV.getBytes();
            IvParameterSpec iv = new IvParameterSpec(sKey);
            Cipher cipher = null;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            kkk = cipher.doFinal(ss);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return kkk;
    }

    /**
     * Output is padded to whole 16-byte blocks: 20 bytes of input become 32, and 16 bytes also
     * become 32.
     */
    public static byte[] encrypt(String secret, byte[] ss) {
        byte[] kkk = null;
        try {
            byte[] secretKey = secret.getBytes();
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            byte[] sKey = IV.getBytes();
            IvParameterSpec iv = new IvParameterSpec(sKey);
            Cipher cipher = null;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            kkk = cipher.doFinal(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kkk;
    }
}
