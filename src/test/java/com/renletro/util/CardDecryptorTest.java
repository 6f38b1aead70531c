/*
 * Checks that CardDecryptor reverses AesCipher.encrypt under the same key and throws
 * IllegalArgumentException under any other key.
 */
package com.renletro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renletro.crypto.AesCipher;

import org.junit.Test;

public class CardDecryptorTest {
    static final byte[] KEY = HexUtil.parseHex("00112233445566778899AABBCCDDEEFF");

    @Test
    public void opensWhatAesCipherSealedUnderTheSameKeyOnly() throws Exception {
        byte[] data = "身份证数据".getBytes("UTF-8");
        byte[] sealed = new AesCipher().encrypt(data, KEY);
        // The 5 characters take 3 UTF-8 bytes each, 15 in all, which seal into one 16-byte block.
        assertEquals(16, sealed.length);
        assertArrayEquals(data, new CardDecryptor().decrypt(sealed, KEY));
        try {
            new CardDecryptor().decrypt(sealed, new byte[16]);
            fail("opened under a wrong key");
        } catch (IllegalArgumentException expected) {
        }
    }
}
