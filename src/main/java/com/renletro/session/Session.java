/*
 * Wraps one connection's data streams and moves framed packets over them. receive reads a frame,
 * builds a packet from the command byte when none is given, and decrypts the body with the bound
 * codec. send encrypts the body and writes the frame. dispatch hands JSON packets to the handler,
 * and close can send a closing packet before it releases the streams. The static read and write
 * methods take the session for its codec and peer address.
 */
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

	/**
	 * A stream error is logged and leaves input or output null, so a later receive or send throws;
	 * bind runs last, after every field is set.
	 */
	protected Session(Socket socket, PacketCodec codec,
			PacketHandler handler)
	{
		this.deviceId = IdGenerator.nextId();
		this.socket = socket;
		if (this.socket != null)
		{
			try
			{
				this.input = new DataInputStream(socket.getInputStream());
				this.output = new DataOutputStream(socket.getOutputStream());
			}
			catch (IOException e)
			{
				Logger.error("", e);
			}
			this.remoteAddress = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
		this.codec = codec;
		this.handler = handler;
		if (codec != null)
			this.codec.bind(this);
	}

	private Session()
	{
		this(null, null, null);
	}

	public static Session create(@NotNull Socket socket,
			PacketCodec codec, PacketHandler handler)
	{
		return new Session(socket, codec, handler);
	}

	/**
	 * Gives a session with no socket, codec or handler, so close shuts the two streams directly
	 * and the logged peer address is null.
	 */
	public static Session wrap(DataInputStream input, DataOutputStream output)
	{
		Session session = new Session();
		session.input = input;
		session.output = output;
		return session;
	}

	public static Packet readPacket(Packet packet, DataInputStream input, Session session) throws IOException
	{
		if (input == null)
			throw new IOException("无法获取输入流");
		// The header bytes are kept but not compared with any value.
		byte[] header = new byte[2];
		input.readFully(header);
		byte[] lengthBytes = new byte[2];
		input.readFully(lengthBytes);
		int length = ByteUtils.bytesToInt(false, 0, 2, lengthBytes);
		if (length < 2)
			throw new IOException("数据格式不正确，长度字段无效: " + length);
		byte command = input.readByte();
		byte flag = input.readByte();
		// session must be non-null, because its codec is read below. A null packet is built
		// by PacketFactory from the command byte.
		if (packet == null)
			packet = PacketFactory.create(command).setSession(session);
		else
			packet.setSession(session);
		// Subtracts the command and flag bytes: a length of 5 reads a 3-byte body.
		byte[] body = new byte[length -= 2];
		input.readFully(body);
		// Decryption happens before the packet receives the body, so setBody sees plaintext.
		if (session.codec != null)
			body = session.codec.decrypt(body);
		// The checksum is stored as received.
		byte checksum = input.readByte();
		packet.setCommand(command).setFlag(flag).setHeader(header).setChecksum(checksum)
				.setBody(body);
		if (packet.isResponse())
			Logger.bytes(packet.toBytes()).info("<<<============" + session.remoteAddress);

		return packet;
	}

	public static void writePacket(Session session, Packet packet,
			DataOutputStream output) throws IOException
	{
		byte[] body = packet.getBody();
		// The packet's body is replaced by the encrypted bytes, so after this call it no longer
		// holds plaintext.
		if (session.codec != null)
			packet.setBody(session.codec.encrypt(body));
		byte[] frame = packet.toBytes();
		output.write(frame, 0, frame.length);
		output.flush();
		if (packet.isResponse())
			Logger.bytes(frame).info("============>>>" + session.remoteAddress);

	}

	public int dispatch(JsonPacket packet)
	{
		// Returns 0 when no handler is set.
		if (this.handler == null)
			return 0;
		return this.handler.handle(this, packet);
	}

	public void close(boolean notifyPeer)
	{
		try
		{
			// Sends command -1 with an empty body; a send error is ignored, so closing still goes
			// ahead.
			if (notifyPeer)
				send(new Packet().setCommand((byte) -1));
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (this.socket != null)
				{
					// Closing the socket also closes its streams.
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
			catch (IOException e)
			{
			}
			// With the streams null, later send and receive calls throw IOException.
			this.input = null;
			this.output = null;
			this.socket = null;
		}
	}

	public Packet receive() throws IOException
	{
		return receive(null);
	}

	public Packet receive(Packet packet) throws IOException
	{
		// A given packet is filled in place; passing null lets PacketFactory pick the type.
		return readPacket(packet, this.input, this);
	}

	public void send(Packet packet) throws IOException
	{
		// Output is null after close or after a failed constructor.
		if (this.output == null)
			throw new IOException("无法获取输出流");
		if (packet == null)
			throw new IOException("服务端获取输出异常");
		writePacket(this, packet, this.output);
	}

	public Session setAttribute(String key, Object value)
	{
		this.attributes.put(key, value);
		return this;
	}
}
