/*
 * Builds and unpacks reader-link frames with static helpers that fill caller-supplied out arrays
 * and report the length in outLen[0]. Every field here is static, so a value set through a write
 * method, such as the marker, is shared by all callers in the process. The marker changes every
 * frame built after it is set.
 */
package com.renletro.codec;

/**
 * Frames packets on the reader link: marker byte, length (2 bytes, little-endian, data length +
 * 2), data, and an XOR check byte. The write methods hold the fields a reader is configured with.
 */
public class ApduCodec {
	static byte marker = 0x02;
	static byte lengthByte;
	static byte status;
	static byte flag;
	static byte tag;
	static byte[] responseFrame;
	static byte[] dataFrame;
	static byte[] payload;

	/**
	 * Returns 0 and the frame length in outLen[0], or -1 when the frame does not fit out.
	 */
	public static int encryptCommandInto(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
		// A frame is 4 bytes longer than its data, so 5 data bytes need an out array of at least
		// 9.
		if (inLen + 4 > out.length) {
			return -1;
		}
		out[0] = marker;
		// The length field counts data plus 2, low byte first: 5 data bytes give 0x07 then 0x00.
		out[1] = (byte) (inLen + 2);
		out[2] = (byte) ((inLen + 2) >> 8);
		System.arraycopy(in, 0, out, 3, inLen);
		// The check covers the data bytes only, so the marker and length bytes never enter it.
		out[inLen + 3] = check(in, 0, inLen);
		outLen[0] = (short) (inLen + 4);
		return 0;
	}

	/**
	 * Copies the data of a frame into out. Returns 0, or -1 when the check byte does not match.
	 */
	public static int decryptResponseInto(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
		// inLen counts the marker, the two length bytes and the check byte. The length field
		// inside the frame is not read.
		int len = inLen - 4;
		System.arraycopy(in, 3, out, 0, len);
		outLen[0] = (short) len;
		// out and outLen are already filled when the check fails, so a -1 still leaves the data
		// copied.
		return check(in, 3, len) == in[inLen - 1] ? 0 : -1;
	}

	static byte check(byte[] data, int offset, int len) {
		byte check = 0;
		// An empty range leaves the check at 0.
		for (int i = offset; i < offset + len; i++) {
			check ^= data[i];
		}
		return check;
	}

	public static void writeMarkerByte(byte value) {
		marker = value;
	}

	public static void writeLengthByte(byte value) {
		lengthByte = value;
	}

	public static void writeStatus(byte value) {
		status = value;
	}

	public static void writeFlag(byte value) {
		flag = value;
	}

	public static void writeTag(byte value) {
		tag = value;
	}

	public static void writeResponseFrame(byte[] value) {
		responseFrame = value;
	}

	public static void writeDataFrame(byte[] value) {
		dataFrame = value;
	}

	public static void writePayload(byte[] value) {
		payload = value;
	}
}
