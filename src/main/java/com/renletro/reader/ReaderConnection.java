/*
 * Carries encrypted reader packets over a socket. The constructor wraps the socket's streams in
 * data streams and records the peer address. send serialises a Packet, encrypts it with ApduCodec
 * into a 4096-byte buffer and writes it. receive reads one framed message, decrypts it into a
 * 3000-byte buffer and parses it into the packet the caller supplies. Both throw IOException when
 * the matching stream is null, as after closeConnection.
 */
package com.renletro.reader;

import com.renletro.codec.ApduCodec;
import com.renletro.common.ByteUtils;
import com.renletro.common.IdGenerator;
import com.renletro.packet.Packet;
import com.renletro.util.HexUtil;
import com.renletro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ReaderConnection {

	// java.io.
	public 	DataInputStream		input;
	public 	DataOutputStream	output;
	
	// java.net.
	protected String remoteHost;
	protected int remotePort;

	protected String sessionId;
	private Socket socket;
	private Map attributes = new HashMap();

	/**
	 * With a null socket nothing is opened. If getting the streams fails, the error is only logged
	 * and the peer address is still read; the null streams then make send and receive throw.
	 */
	protected ReaderConnection(Socket socket) {
		sessionId = IdGenerator.nextId();
		this.socket = socket;
		if (this.socket != null) {
			InputStream in = null;
			OutputStream os = null;
			try {
				in = socket.getInputStream();
				os = socket.getOutputStream();
				this.input  = new DataInputStream(in);				
				this.output = new DataOutputStream(os);
			} catch (IOException e) {
				Logger.error("", e);
			}
			this.remoteHost = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
	}

	/**
	 * When isQueue is true, a CMD_READ_END packet is sent first; a failure to send it is ignored.
	 * Closing the socket also closes its streams. The fields are always nulled, so later sends
	 * throw.
	 */
	public void closeConnection(boolean isQueue) {
		try {
			if(isQueue) {
				send(new Packet().setCommand(ReadIDCardDriver.CMD_READ_END));
			}
		} catch (IOException e) {
		} finally {
			try {
				if (socket != null) {
					socket.close();
				} else {
					if (input != null) input.close();
					if (output != null) output.close();
				}
			} catch (IOException ioe) {}
			this.input  = null;
			this.output = null;
			this.socket = null;
		}
	}
	public Packet receive(Packet packet) throws IOException {
		return receivePacket(packet, input, this);
	}
	
	public void send(Packet data) throws IOException {
		if (output == null) {
			throw new IOException("无法获取输出流");
		}		
		if (data == null) {
			throw new IOException("服务端获取输出异常");
		}		
		sendPacket(this, data, output);
	}

	/**
	 * 编码并发送Packet
	 */
	public static void sendPacket(ReaderConnection conn, Packet packet, DataOutputStream output) throws IOException {
		byte[] expect = packet.toBytes();
		
		// 打印日志
		System.out.println("读头数据:" + expect.length + "\n" + HexUtil.toHex(expect, 1, 0, expect.length));

		
		// 2）Encrypt to reponse
		byte[] realBuffer = new byte[4096];
		// One-element array used as an out parameter: the codec writes the encrypted length into
		// it.
		short[] realSize = new short[1];
		
		System.out.println("开始封包");
		int errno 		 = ApduCodec.encryptCommandInto(expect, (short) expect.length, realBuffer, realSize, 2); 

		System.out.println("组包结果:" + errno + "len:" + realSize[0] + "\n" + HexUtil.toHex(realBuffer, 1, 0, realSize[0]));
		// On a nonzero errno nothing is written and the caller gets an IOException.
		if (errno == 0) {
			output.write(realBuffer, 0, realSize[0]);
			output.flush();
		} else {
			throw new IOException("组包失败:" + errno);
		}
	}
	
	/**
	 * 接收Packet
	 */
	public static Packet receivePacket(Packet emptyPacket, DataInputStream input, ReaderConnection conn) throws IOException {
		if (input == null) {
			throw new IOException("无法获取输入流");
		}

		// 1) Read packet from socket stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// 首字节
		byte [] b = new byte [1];
		// readFully blocks until the requested bytes arrive and throws EOFException if the stream
		// ends first.
		input.readFully(b);
		baos.write(b);

		// 长度字段（2字节）
		b = new byte [2];
		input.readFully(b);
		int len = ByteUtils.bytesToInt(false, 0, 2,b);
		// The body is len minus 2 bytes, so a length below 2 would give a negative array size. For
		// example, len 10 reads 8 body bytes, making a 12-byte frame in all.
		if (len < 2) {
			throw new IOException("数据长度错误:" + len);
		}

		baos.write(b);
		
		// 实际数据：长度为：len-2
		byte [] body = new byte [len - 2];
		input.readFully(body);
		baos.write(body);
		// 尾字节
		byte [] tail = new byte [1];
		input.readFully(tail);
		baos.write(tail);
		
		// 2) Decrypt to Packet Class
		byte[] realBuffer = new byte[3000];
		short[] realSize = new short[1];
		
		baos.flush();
		
		System.out.println("接收数据:" + baos.toByteArray().length + "\n" + HexUtil.toHex(baos.toByteArray(), 1, 0, baos.toByteArray().length));
		
		
		int errno = ApduCodec.decryptResponseInto(baos.toByteArray(), (short) baos.toByteArray().length, realBuffer, realSize, 2); 
		// A nonzero errno ends the receive with an IOException; the packet is not parsed.
		System.out.println("解包结果:" + errno + "\n" + HexUtil.toHex(realBuffer, 1, 0, realSize[0]));
		if (errno != 0) {
			throw new IOException("解包失败:" + errno);
		}
		
		// Trims the decrypted data to the size the codec reported, so parse sees no unused buffer
		// bytes.
		byte[] newRealByte = new byte[realSize[0]];
		
		System.arraycopy(realBuffer, 0, newRealByte, 0, realSize[0]);
		
		System.out.println("len:"+realSize[0] );
		// The supplied packet is filled in place and returned, so callers pass a fresh instance
		// for each receive.
		emptyPacket.parse(newRealByte);
		return emptyPacket;
	}

}
