/*
 * A frame made of two header bytes, a two-byte length, a command byte, a flag byte, the body and a
 * trailing checksum byte. The length field counts the body plus the command and flag bytes. parse
 * fills the fields from a byte array and toBytes builds the frame again. computeChecksum sets the
 * XOR checksum that toBytes writes, and the setters return the packet so calls can be chained.
 */
package com.renletro.packet;

import com.renletro.common.ByteUtils;
import com.renletro.session.Session;

import java.io.IOException;
import java.util.Arrays;

public class Packet
{
	private byte[] header = {85, -86};

	private byte[] body = new byte[0];

	private byte command;

	private byte flag;

	private byte checksum = 0;
	private Session session;

	/**
	 * Only these six command values count as responses, and Session logs the frames of responses.
	 */
	public boolean isResponse()
	{
		if ((this.command == -112) || (this.command == -91)
						|| (this.command == -92) || (this.command == -14)
						|| (this.command == -90) || (this.command == -89))
			return true;
		return false;
	}

	public Packet setCommand(byte command)
	{
		this.command = command;
		return this;
	}

	public Packet setHeader(byte... header)
	{
		this.header = header;
		return this;
	}

	public Packet setChecksum(byte checksum)
	{
		this.checksum = checksum;
		return this;
	}

	public Packet setSession(Session session)
	{
		this.session = session;
		return this;
	}

	/**
	 * Clips count to the bytes left after offset: offset 2 and count 10 on 8 bytes gives 6. A
	 * negative result, as when offset passes the end, leaves the body unchanged.
	 */
	public Packet setBody(int offset, int count, byte... data)
	{
		if (offset + count > data.length)
			count = data.length - offset;
		if (count < 0)
			return this;
		this.body = new byte[count];
		System.arraycopy(data, offset, this.body, 0, count);
		return this;
	}

	public Packet setBody(byte... data)
	{
		return setBody(0, data.length, data);
	}

	public byte getCommand()
	{
		return this.command;
	}

	public byte[] getBody()
	{
		return this.body;
	}

	public int getBodyLength()
	{
		if (this.body == null)
			return 0;
		return this.body.length;
	}

	public Packet setFlag(byte flag)
	{
		this.flag = flag;
		return this;
	}

	public byte getFlag()
	{
		return this.flag;
	}

	public void parse(byte[] data, int offset) throws IOException
	{
		// A negative offset is treated as 0.
		if (offset <= 0)
			offset = 0;
		if ((data == null) || (data.length - offset < 7))
			throw new IOException("数据格式不正确，长度应当大于7");
		setHeader(new byte[]{data[offset], data[(offset + 1)]});
		int length = ByteUtils.bytesToInt(false, offset + 2, 2, data);
		// A frame needs length plus 5 bytes (header, length field and checksum); a length below 2
		// leaves no room for the command and flag.
		if ((length < 2) || (length > data.length - offset - 5))
			throw new IOException("数据格式不正确，长度字段无效: " + length);
		this.command = data[(offset + 4)];
		this.flag = data[(offset + 5)];
		// The one-argument form, so a subclass that keeps its body in another form gets it too.
		setBody(Arrays.copyOfRange(data, offset + 6, offset + 4 + length));
		// Example: length 5 gives a 3-byte body at offset+6 to offset+8 and the checksum at
		// offset+9.
		this.checksum = data[(offset + 6 + length - 2)];
	}

	public void parse(byte[] data) throws IOException
	{
		parse(data, 0);
	}

	public byte[] toBytes()
	{
		// Uses getBody rather than the field, so a subclass serializes its own form.
		byte[] body = getBody();
		byte[] frame = new byte[this.header.length + 2 + 2
						+ body.length + 1];
		System.arraycopy(this.header, 0, frame, 0, this.header.length);
		int i = this.header.length;
		System.arraycopy(ByteUtils.intToBytes(body.length + 2, false), 0, frame, i, 2);
		i += 2;
		frame[(i++)] = this.command;
		frame[(i++)] = this.flag;
		System.arraycopy(body, 0, frame, i, body.length);
		// The stored checksum is written as it is; call computeChecksum first to derive it from
		// the current fields.
		frame[(frame.length - 1)] = this.checksum;
		return frame;
	}

	/**
	 * XOR of the command, the flag and each byte of the body field: command 0x01, flag 0x02 and
	 * body {0x04} give 0x07.
	 */
	public Packet computeChecksum()
	{
		this.checksum = this.command;
		this.checksum = (byte) (this.checksum ^ this.flag);
		if (this.body != null)
		{
			for (byte b : this.body)
			{
				this.checksum = (byte) (this.checksum ^ b);
			}
		}
		return this;
	}
}
