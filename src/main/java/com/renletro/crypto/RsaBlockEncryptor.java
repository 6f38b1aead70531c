/*
 * Encrypts a byte array with an RSA key that is read from a string. loadKey decodes the string
 * with StringCodec and reads a modulus and an exponent from it. encrypt splits the plaintext into
 * blocks that fit the key, runs each block through RsaEngine and concatenates the outputs.
 */
package com.renletro.crypto;

import com.renletro.common.StringCodec;
import com.renletro.cipher.AsymmetricBlockCipher;
import com.renletro.engine.RsaEngine;
import com.renletro.params.RsaKeyParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class RsaBlockEncryptor {
	/**
	 * 1024 bits expressed in bytes, which is 128.
	 */
	public static int keySize = 1024 / 8;
	

	public static byte[] encrypt(byte[] plainData, String keyStr,
			int blockSize) throws IOException {
		RsaKeyParameters k = loadKey(keyStr);
		return encrypt(plainData, k, blockSize);
	}

	private static byte[] encrypt(byte[] plainData, RsaKeyParameters k,
			int blockSize) throws IOException {
		if (k == null) {
			return plainData;
		}
		AsymmetricBlockCipher eng = new RsaEngine();
		eng.init(true, k);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[][] blocks = splitBlocks(plainData, blockSize);
		for (byte[] block : blocks) {
			byte[] encBlock = eng.processBlock(block, 0, block.length);
			bos.write(encBlock);
		}
		return bos.toByteArray();
	}

	public static RsaKeyParameters loadKey(String keyStr) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(StringCodec.decode(keyStr));
		return readKey(bais);
	}

	/**
	 * The stream holds two length-prefixed values, the modulus first and then the exponent. Each
	 * is a big-endian 4-byte length from readInt, followed by that many bytes read as a
	 * two's-complement BigInteger. A stream that ends too soon raises EOFException from readFully.
	 */
	private static RsaKeyParameters readKey(InputStream ins) throws IOException {
		BigInteger mod, exp;
		DataInputStream dis = new DataInputStream(ins);
		mod = readBigInteger(dis);
		exp = readBigInteger(dis);
		return new RsaKeyParameters(false, mod, exp);
	}

	private static BigInteger readBigInteger(DataInputStream dis)
			throws IOException {
		byte[] buf;
		int len = dis.readInt();
		buf = new byte[len];
		dis.readFully(buf);
		BigInteger bi = new BigInteger(buf);
		return bi;
	}

	private static byte[][] splitBlocks(byte[] plain, int blockSize) {
		// blockSize is the key length in bits; each block leaves room for the padding bytes
		int rsable = (blockSize % 8) == 0 ? (blockSize / 8 - 11) : (blockSize / 8 - 10);
		// With a blockSize of 1024, each block holds 128 - 11 = 117 bytes, so 300 bytes split into
		// blocks of 117, 117 and 66. Empty input yields no blocks and an empty result.
		int cnt = plain.length / rsable;
		int rem = plain.length % rsable;
		byte[][] ret = new byte[cnt + (rem == 0 ? 0 : 1)][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (i != (ret.length - 1) || rem == 0) ? new byte[rsable]
					: new byte[rem];
			System.arraycopy(plain, i * rsable, ret[i], 0, ret[i].length);
		}
		return ret;
	}
}
