/*
 * Checks that BlockCipher.process, given one array as both input and output, encrypts with mode 1
 * and restores the original bytes with mode 0 under the same 16-byte key.
 */
package com.renletro.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class BlockCipherTest {
    @Test
    public void encryptsWithModeOneAndDecryptsWithZeroInPlace() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] plain = new byte[40];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        byte[] frame = plain.clone();
        // only the whole blocks are processed; the tail is left as it was
        new BlockCipher().process(frame, 32, key, frame, 1);
        // With length 32, bytes 32 to 39 lie outside the processed range, so only the first 32
        // bytes must differ.
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 32), Arrays.copyOf(frame, 32)));
        assertArrayEquals(Arrays.copyOfRange(plain, 32, 40), Arrays.copyOfRange(frame, 32, 40));
        new BlockCipher().process(frame, 32, key, frame, 0);
        assertArrayEquals(plain, frame);
    }
}
