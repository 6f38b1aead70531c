package com.renletro.packet;

import com.renletro.common.ByteUtils;
import com.renletro.session.Session;

import java.io.IOException;
import java.util.Arrays;

/**
 * The length field is body length + 2. For example, a 3-byte body gives length 5 and a 10-byte
 * frame.
 */
public class Packet
{
	private byte[] header = {85, -86};

	private byte[] body = new byte[0];

	private byte command;

	private byte flag;

	private byte checksum = 0;
	private Session session;

	/**
	 * Session logs frame bytes only for these command values.
	 */
	public boolean isResponse()
	{
		if ((this.command == -112) || (this.command == -91)
						|| (this.command == -92) || (this.command == -14)
						|| (this.command == -90) || (this.command == -89))
			return true;
		return false;
	}

	public Packet setCommand(byte paramByte)
	{
		this.command = paramByte;
		return this;
	}

	public Packet setHeader(byte... paramVarArgs)
	{
		this.header = paramVarArgs;
		return this;
	}

	public Packet setChecksum(byte paramByte)
	{
		this.checksum = paramByte;
		return this;
	}

	public Packet setSession(Session paramSession)
	{
		this.session = paramSession;
		return this;
	}

	/**
	 * The count is clipped to the bytes after the offset. If nothing remains, the old body is
	 * kept.
	 */
	public Packet setBody(int paramInt1, int paramInt2, byte... paramVarArgs)
	{
		if (paramInt1 + paramInt2 > paramVarArgs.length)
			paramInt2 = paramVarArgs.length - paramInt1;
		if (paramInt2 < 0)
			return this;
		this.body = new byte[paramInt2];
		System.arraycopy(paramVarArgs, paramInt1, this.body, 0, paramInt2);
		return this;
	}

	public Packet setBody(byte... paramVarArgs)
	{
		return setBody(0, paramVarArgs.length, paramVarArgs);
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

	public Packet setFlag(byte paramByte)
	{
		this.flag = paramByte;
		return this;
	}

	public byte getFlag()
	{
		return this.flag;
	}

	public void parse(byte[] paramArrayOfByte, int paramInt) throws IOException
	{
		// A negative offset is treated as 0.
		if (paramInt <= 0)
			paramInt = 0;
		// 7 bytes is the smallest frame, with an empty body: header, length, command, flag and
		// checksum.
		if ((paramArrayOfByte == null) || (paramArrayOfByte.length - paramInt < 7))
			throw new IOException("数据格式不正确，长度应当大于7");
		setHeader(new byte[]{paramArrayOfByte[paramInt], paramArrayOfByte[(paramInt + 1)]});
		int i = ByteUtils.bytesToInt(false, paramInt + 2, 2, paramArrayOfByte);
		// The length must leave room for the header, the length field and the checksum. For
		// example, 7 bytes at offset 0 allow at most 2.
		if ((i < 2) || (i > paramArrayOfByte.length - paramInt - 5))
			throw new IOException("数据格式不正确，长度字段无效: " + i);
		this.command = paramArrayOfByte[(paramInt + 4)];
		this.flag = paramArrayOfByte[(paramInt + 5)];
		// The one-argument form, so a subclass that keeps its body in another form gets it too.
		setBody(Arrays.copyOfRange(paramArrayOfByte, paramInt + 6, paramInt + 4 + i));
		// The checksum is the byte right after the body, at offset + 4 + length.
		this.checksum = paramArrayOfByte[(paramInt + 6 + i - 2)];
	}

	public void parse(byte[] paramArrayOfByte) throws IOException
	{
		parse(paramArrayOfByte, 0);
	}

	/**
	 * getBody is used, so subclasses write their own body. Only two bytes of the length are
	 * copied.
	 */
	public byte[] toBytes()
	{
		byte[] arrayOfByte1 = getBody();
		byte[] arrayOfByte2 = new byte[this.header.length + 2 + 2
						+ arrayOfByte1.length + 1];
		System.arraycopy(this.header, 0, arrayOfByte2, 0, this.header.length);
		int i = 0 + this.header.length;
		System.arraycopy(ByteUtils.intToBytes(arrayOfByte1.length + 2, false), 0, arrayOfByte2, i, 2);
		i += 2;
		arrayOfByte2[(i++)] = this.command;
		arrayOfByte2[(i++)] = this.flag;
		System.arraycopy(arrayOfByte1, 0, arrayOfByte2, i, arrayOfByte1.length);
		arrayOfByte2[(arrayOfByte2.length - 1)] = this.checksum;
		return arrayOfByte2;
	}

	/**
	 * Checksum = command XOR flag XOR every body byte; the header and length are excluded. For
	 * example, 0x01, 0x02 and body {0x04} give 0x07. It reads the stored body field, and must run
	 * before toBytes.
	 */
	public Packet computeChecksum()
	{
		this.checksum = this.command;
		this.checksum = (byte) (this.checksum ^ this.flag);
		if (this.body != null)
		{
			byte[] arrayOfByte;
			int j = (arrayOfByte = this.body).length;
			for (int i = 0; i < j; i++)
			{
				byte b = arrayOfByte[i];
				this.checksum = (byte) (this.checksum ^ b);
			}
		}
		return this;
	}
}
