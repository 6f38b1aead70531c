/*
 * Encrypts a whole buffer in one call, building a new Cipher each time.
 */
package com.renletro.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB with PKCS#5 padding under a 16, 24 or 32-byte key.
 */
public class AesCipher {

	public byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The output is padded up to the next multiple of 16, so 16 input bytes give 32 and 20
		// give 32.
		return cipher.doFinal(data);
	}
}
