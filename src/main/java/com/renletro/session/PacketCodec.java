package com.renletro.session;

public abstract interface PacketCodec
{
	/**
	 * Session calls this once from its constructor, passing itself, when a codec is given.
	 */
	abstract void bind(Session paramSession);

	abstract byte[] encrypt(byte... paramArrayOfByte);

	abstract byte[] decrypt(byte... paramArrayOfByte);
}
