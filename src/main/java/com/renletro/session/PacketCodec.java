/*
 * Encrypts outgoing packet bodies and decrypts incoming ones, once bound to its session.
 */
package com.renletro.session;

public abstract interface PacketCodec
{
	abstract void bind(Session session);

	abstract byte[] encrypt(byte... data);

	abstract byte[] decrypt(byte... data);
}
