/*
 * Runs one AES/ECB pass without padding over a caller buffer, building a new Cipher on every call.
 */
package com.renletro.codec;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 16-byte block cipher (AES, ECB) for the frames between the phone and the card.
 */
public class BlockCipher {

	/**
	 * Mode 1 encrypts and 0 decrypts the first len bytes of in (a multiple of 16) into out, which
	 * may be the same array.
	 */
	public void process(byte[] in, int len, byte[] key, byte[] out, int mode) throws IOException {
		try {
			// With NoPadding, a len that is not a multiple of 16 fails, and the failure comes back
			// as an IOException.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// Any mode other than 1 decrypts. The key must be 16, 24 or 32 bytes long.
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			cipher.doFinal(in, 0, len, out, 0);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
