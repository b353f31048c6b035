/*
 * Round-trips fixed data through AESUtil with a 16-character IV and key, and checks that a
 * different key does not recover the data.
 */
package org.cocos2dx.javascript.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

public class AESUtilTest
{
    private static final String IV = "0123456789abcdef";
    private static final String KEY = "fedcba9876543210";
    private static final byte[] DATA = "com.youjoy.tv.cuid=0123456789abcdef0123456789abcdef".getBytes();

    @Test
    public void decryptGivesBackWhatEncryptTookUnderTheSameKey() throws Exception
    {
        byte[] encrypted = AESUtil.encrypt(IV, KEY, DATA);
        assertFalse(Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, AESUtil.decrypt(IV, KEY, encrypted));
        try
        {
            // A wrong key may either make decryption throw a GeneralSecurityException or yield
            // other bytes, and both outcomes pass.
            assertFalse(Arrays.equals(DATA, AESUtil.decrypt(IV, "another key 16B!", encrypted)));
        } catch (GeneralSecurityException expected)
        {
        }
    }
}
