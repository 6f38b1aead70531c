/*
 * RSA block contract: call init once with a mode and key, then processBlock for each block.
 */
package com.renletro.cipher;

import com.renletro.params.RsaKeyParameters;

import java.io.IOException;

public interface AsymmetricBlockCipher {
	void init(boolean forEncryption, RsaKeyParameters key) throws IOException;

	byte[] processBlock(byte[] in, int off, int len) throws IOException;
}
