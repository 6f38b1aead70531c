package com.renletro.session;

import com.sun.istack.NotNull;
import com.renletro.common.IdGenerator;
import com.renletro.protocol.PacketFactory;
import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;
import com.renletro.common.ByteUtils;
import com.renletro.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Each Session owns one socket or stream pair, plus an optional codec and handler. Frames are:
 * header(2), length(2), command, flag, body, checksum(1).
 */
public class Session
{
	protected String deviceId;
	protected PacketCodec codec;
	protected PacketHandler handler;
	protected String remoteAddress;
	protected int remotePort;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private Map attributes = new HashMap();

	protected Session(Socket paramSocket, PacketCodec paramPacketCodec,
			PacketHandler paramPacketHandler)
	{
		// Every session gets a new id, including ones made by wrap.
		this.deviceId = IdGenerator.nextId();
		this.socket = paramSocket;
		if (this.socket != null)
		{
			try
			{
				this.input = new DataInputStream(paramSocket.getInputStream());
				this.output = new DataOutputStream(paramSocket.getOutputStream());
			}
			catch (IOException localIOException)
			{
				// If stream setup fails, input and output stay null, so receive and send throw
				// IOException.
				Logger.error("", localIOException);
			}
			this.remoteAddress = paramSocket.getInetAddress().getHostAddress();
			this.remotePort = paramSocket.getPort();
		}
		this.codec = paramPacketCodec;
		this.handler = paramPacketHandler;
		// bind runs last, after the handler and codec fields are set.
		if (paramPacketCodec != null)
			this.codec.bind(this);
	}

	private Session()
	{
		this(null, null, null);
	}

	public static Session create(@NotNull Socket paramSocket,
			PacketCodec paramPacketCodec, PacketHandler paramPacketHandler)
	{
		return new Session(paramSocket, paramPacketCodec, paramPacketHandler);
	}

	/**
	 * A wrapped session has no socket, codec or handler, so remoteAddress is null. close shuts the
	 * two streams directly.
	 */
	public static Session wrap(DataInputStream paramDataInputStream, DataOutputStream paramDataOutputStream)
	{
		Session localSession = new Session();
		localSession.input = paramDataInputStream;
		localSession.output = paramDataOutputStream;
		return localSession;
	}

	public static Packet readPacket(Packet paramPacket, DataInputStream paramDataInputStream, Session paramSession) throws IOException
	{
		if (paramDataInputStream == null)
			throw new IOException("无法获取输入流");
		byte[] arrayOfByte1 = new byte[2];
		paramDataInputStream.readFully(arrayOfByte1);
		byte[] arrayOfByte1a = new byte[2];
		paramDataInputStream.readFully(arrayOfByte1a);
		// The length field counts command and flag plus the body, so it must be at least 2. For
		// example, 5 means a 3-byte body.
		int i = ByteUtils.bytesToInt(false, 0, 2, arrayOfByte1a);
		if (i < 2)
			throw new IOException("数据格式不正确，长度字段无效: " + i);
		byte b1 = paramDataInputStream.readByte();
		byte b2 = paramDataInputStream.readByte();
		// paramSession must be non-null, because its codec is read below. A null packet is built
		// by PacketFactory from the command byte.
		if (paramPacket == null)
			paramPacket = PacketFactory.create(b1).setSession(paramSession);
		else
			paramPacket.setSession(paramSession);
		byte[] arrayOfByte2 = new byte[i -= 2];
		paramDataInputStream.readFully(arrayOfByte2);
		// The body is decrypted before it is stored. The checksum byte is kept as received and is
		// not verified.
		if (paramSession.codec != null)
			arrayOfByte2 = paramSession.codec.decrypt(arrayOfByte2);
		byte b3 = paramDataInputStream.readByte();
		paramPacket.setCommand(b1).setFlag(b2).setHeader(arrayOfByte1).setChecksum(b3)
				.setBody(arrayOfByte2);
		if (paramPacket.isResponse())
			Logger.bytes(paramPacket.toBytes()).info("<<<============" + paramSession.remoteAddress);

		return paramPacket;
	}

	public static void writePacket(Session paramSession, Packet paramPacket,
			DataOutputStream paramDataOutputStream) throws IOException
	{
		// This changes the caller's packet: its body becomes the encrypted bytes. The checksum is
		// written as stored and is not recomputed.
		byte[] arrayOfByte1 = paramPacket.getBody();
		if (paramSession.codec != null)
			paramPacket.setBody(paramSession.codec.encrypt(arrayOfByte1));
		byte[] arrayOfByte2 = paramPacket.toBytes();
		paramDataOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
		paramDataOutputStream.flush();
		if (paramPacket.isResponse())
			Logger.bytes(arrayOfByte2).info("============>>>" + paramSession.remoteAddress);

	}

	public int dispatch(JsonPacket paramJsonPacket)
	{
		// With no handler, every packet reports 0.
		if (this.handler == null)
			return 0;
		return this.handler.handle(this, paramJsonPacket);
	}

	/**
	 * With true, a command -1 packet is sent first. Any send or close failure is ignored. Closing
	 * the socket closes both streams. The fields are nulled afterwards, so a later send throws.
	 */
	public void close(boolean paramBoolean)
	{
		try
		{
			if (paramBoolean)
				send(new Packet().setCommand((byte) -1));
		}
		catch (IOException localIOException1)
		{
		}
		finally
		{
			try
			{
				if (this.socket != null)
				{
					this.socket.close();
				}
				else
				{
					if (this.input != null)
						this.input.close();
					if (this.output != null)
						this.output.close();
				}
			}
			catch (IOException localIOException2)
			{
			}
			this.input = null;
			this.output = null;
			this.socket = null;
		}
	}

	public Packet receive() throws IOException
	{
		return receive(null);
	}

	public Packet receive(Packet paramPacket) throws IOException
	{
		return readPacket(paramPacket, this.input, this);
	}

	public void send(Packet paramPacket) throws IOException
	{
		// A closed or unwrapped output is checked before the packet.
		if (this.output == null)
			throw new IOException("无法获取输出流");
		if (paramPacket == null)
			throw new IOException("服务端获取输出异常");
		writePacket(this, paramPacket, this.output);
	}

	/**
	 * A later value under the same key replaces the earlier one.
	 */
	public Session setAttribute(String paramString, Object paramObject)
	{
		this.attributes.put(paramString, paramObject);
		return this;
	}
}
