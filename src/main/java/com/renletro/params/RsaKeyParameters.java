/*
 * Builds a JDK RSA key from a modulus and an exponent. isPrivate chooses between the private and
 * the public key spec.
 */
package com.renletro.params;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA key from its modulus and exponent.
 */
public class RsaKeyParameters {
	/**
	 * Read by RsaEngine.init when a cipher is set up with this key.
	 */
	public final Key key;

	public RsaKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) throws IOException {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			key = isPrivate ? factory.generatePrivate(new RSAPrivateKeySpec(modulus, exponent))
					: factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (GeneralSecurityException e) {
			// Numbers the key factory rejects fail here as an IOException, before any cipher sees
			// them.
			throw new IOException(e);
		}
	}
}
