/*
 * Decrypts AES data in ECB mode with PKCS5 padding under the given key, and wraps any crypto
 * failure in an unchecked exception.
 */
package com.renletro.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the card data the server sends, encrypted as AesCipher does under the shared key.
 */
public class CardDecryptor {

	/**
	 * Data that does not decrypt under the key throws IllegalArgumentException.
	 */
	public byte[] decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key must be 16, 24 or 32 bytes for AES; other lengths fail here.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
