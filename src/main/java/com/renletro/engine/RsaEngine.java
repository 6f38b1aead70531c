/*
 * Adapts the JDK RSA Cipher to AsymmetricBlockCipher. init picks the mode and key, and each
 * processBlock is one complete doFinal. After each block the cipher is ready for the next one
 * under the same key, so init must come before the first block.
 */
package com.renletro.engine;

import com.renletro.cipher.AsymmetricBlockCipher;
import com.renletro.params.RsaKeyParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, so a 1024-bit key takes at most 117 bytes a block.
 */
public class RsaEngine implements AsymmetricBlockCipher {
	private final Cipher cipher;

	public RsaEngine() throws IOException {
		try {
			// One Cipher per engine. A platform without this transformation fails here, reported
			// as an IOException.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void init(boolean forEncryption, RsaKeyParameters key) throws IOException {
		try {
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key.key);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public byte[] processBlock(byte[] in, int off, int len) throws IOException {
		try {
			// For decryption, in must be exactly one modulus-sized block, which is 128 bytes for a
			// 1024-bit key.
			return cipher.doFinal(in, off, len);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
