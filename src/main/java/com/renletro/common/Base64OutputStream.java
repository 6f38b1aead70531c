package com.renletro.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts Base64 while data is written through it. Encoding turns each 3 bytes into 4 characters;
 * decoding turns each 4 characters into up to 3 bytes.
 */
public class Base64OutputStream extends FilterOutputStream {

	private boolean encode; // Encoding or decoding
	private int position; // Current position in the buffer
	private byte[] buffer; // Small buffer holding converted data
	private int bufferLength; // Length of buffer (3 or 4)
	private int lineLength;
	private boolean breakLines; // Break lines at 76 characters
	private byte[] b4; // Scratch used in a few places
	private boolean suspended;

	private int options; // Record options
	private byte[] decodabet;

	/**
	 * <p>
	 * Constructs a {@link Base64OutputStream} that encodes or decodes data
	 * as it is written.
	 * </p>
	 * 
	 * @param out
	 *            the <code>OutputStream</code> to which data will be written.
	 * @param options
	 *            bit 1 selects encoding (otherwise decoding), bit 8 breaks
	 *            encoded lines at 76 characters.
	 */
	public Base64OutputStream(OutputStream out, int options) {
		super(out);
		this.breakLines = (options & 8) != 0;
		this.encode = (options & 1) != 0;
		this.bufferLength = encode ? 3 : 4;
		this.buffer = new byte[bufferLength];
		this.position = 0;
		this.lineLength = 0;
		this.suspended = false;
		this.b4 = new byte[4];

		this.options = options;
		this.decodabet = StringCodec.getDecodabet(options);

	} // end constructor

	/**
	 * Writes the byte to the output stream after converting to/from Base64
	 * notation. When encoding, bytes are buffered three at a time before the
	 * output stream actually gets a write() call. When decoding, bytes are
	 * buffered four at a time.
	 * 
	 * @param theByte
	 *            the byte to write
	 */
	@Override
	public void write(int theByte) throws IOException {
		// Encoding suspended?
		if (suspended) {
			this.out.write(theByte);
			return;
		} // end if: suspended

		// Encode?
		if (encode) {
			buffer[position++] = (byte) theByte;
			if (position >= bufferLength) {
				out
						.write(StringCodec.encodeBlock(b4, buffer,
								bufferLength, options));

				// Each group adds 4 characters, so the line break comes after the 19th group.
				lineLength += 4;
				if (breakLines && lineLength >= 76) {
					out.write('\n');
					lineLength = 0;
				} // end if: end of line

				position = 0;
			} // end if: enough to output
		} else {
			// Meaningful Base64 character? (-5 marks white space)
			if (decodabet[theByte & 0x007F] > -5) {
				// The lookup uses only the low 7 bits, so a byte above 127 is judged as the ASCII
				// character sharing those bits.
				buffer[position++] = (byte) theByte;
				if (position >= bufferLength) {
					// Only the len bytes reported are written, since a padded group yields fewer
					// than 3.
					int len = StringCodec.decode4to3(buffer, 0, b4, 0, options);
					out.write(b4, 0, len);
					position = 0;
				} // end if: enough to output
			} else if (decodabet[theByte & 0x007F] != -5) {
				// Bytes already decoded before this character have already reached the underlying
				// stream.
				throw new IOException("Invalid character in Base64 data.");
			} // end else: not white space either
		} // end else: decoding
	} // end write

	/**
	 * Calls {@link #write(int)} repeatedly until <var>len</var> bytes are
	 * written.
	 * 
	 * @param theBytes
	 *            array from which to read bytes
	 * @param off
	 *            offset for array
	 * @param len
	 *            max number of bytes to read into array
	 */
	@Override
	public void write(byte[] theBytes, int off, int len) throws IOException {
		// Encoding suspended?
		if (suspended) {
			this.out.write(theBytes, off, len);
			return;
		} // end if: suspended

		for (int i = 0; i < len; i++) {
			write(theBytes[off + i]);
		} // end for: each byte written

	} // end write

	/**
	 * This pads the buffer without closing the stream.
	 */
	public void finishEncoding() throws IOException {
		// A partial encoding group is padded out by encodeBlock. A partial decoding group of 1 to
		// 3 characters cannot be completed, so it fails. Skipped whitespace never counts toward
		// the group.
		if (position > 0) {
			if (encode) {
				out.write(StringCodec.encodeBlock(b4, buffer, position,
						options));
				position = 0;
			} // end if: encoding
			else {
				throw new IOException("Base64 input not properly padded.");
			} // end else: decoding
		} // end if: buffer partially full
	} // end finish

	/**
	 * Flushes and closes the stream.
	 */
	@Override
	public void close() {
		// 1. Ensure that pending characters are written
		try {
			// This must run before super.close(), or the last 1 or 2 buffered bytes are lost.
			try {
				finishEncoding();
			} finally {
				// 2. Actually close the stream, also when the input ends in a partial group
				// Base class both flushes and closes.
				super.close();
			}

			// After close, any further write fails with NullPointerException.
			buffer = null;
			out = null;
		} // end try
		catch (IOException e) {
			// Passed on to the caller although close() declares no IOException
			throw sneakyThrow(e);
		} // end catch
	} // end close

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so the checked exception leaves undeclared. The return type lets
		// callers write "throw".
		throw (T) t;
	}

}
