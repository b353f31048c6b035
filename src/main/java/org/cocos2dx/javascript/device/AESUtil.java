/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, taking the key and IV
 * as strings whose default-charset bytes become the raw key and IV; every call builds a fresh
 * Cipher, so calls share no state.
 */
package org.cocos2dx.javascript.device;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtil {

    private static final String AES = "AES";
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(String iv, String key, byte[] src) throws Exception {
        // The key's byte length picks the AES variant (16, 24 or 32 bytes), and the IV must be
        // exactly 16 bytes, or init throws.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES);
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(src);
    }

    public static byte[] decrypt(String iv, String key, byte[] src) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES);
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(src);
    }
}
