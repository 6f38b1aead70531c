/*
 * Connects to the server given to setServer, authorises through AuthRequestHandler, then passes
 * frames back and forth with exchange until close. connect closes any earlier session first, so
 * one object holds at most one session. setServer must be called before connect.
 */
package com.renletro.reader;

import com.renletro.packet.Packet;
import com.renletro.session.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One session with a SAM decoding server: it relays the card's frames and returns the server's
 * commands.
 */
public class SamSession {
	private final ReaderStateAdapter stateAdapter;
	private ReaderServerInfo server;
	private Session session;

	public SamSession(ReaderStateAdapter stateAdapter) {
		this.stateAdapter = stateAdapter;
	}

	public void setServer(ReaderServerInfo server) {
		this.server = server;
	}

	public ReaderServerInfo getServer() {
		return server;
	}

	/**
	 * Returns 0 when connected and authorised, the server's code when it refuses the
	 * authorisation, and -1 when it cannot be reached.
	 */
	public int connect(ManagerInfo info) {
		close();
		stateChanged(ReadIDCardDriver.STATE_NET_CONNECTING);
		try {
			Socket socket = new Socket();
			// Connecting gives up after 5000 ms; once connected, each socket read may block up to
			// 30000 ms.
			socket.connect(new InetSocketAddress(server.host(), server.port()), 5000);
			socket.setSoTimeout(30000);
			session = Session.create(socket, null, new AuthRequestHandler(info, server));
		} catch (IOException e) {
			ReaderLog.writeLog("连接服务器失败:" + server + "," + e.getMessage());
			return -1;
		}
		stateChanged(ReadIDCardDriver.STATE_NET_CONNECTED);
		return session.dispatch(null);
	}

	/**
	 * Sends the card's frame and returns the server's next command, or null when the server is
	 * gone.
	 */
	public Packet exchange(Packet packet) {
		try {
			// Requires a successful connect; session is null before it and after close.
			session.send(packet);
			return session.receive();
		} catch (IOException e) {
			ReaderLog.writeLog("服务器连接中断:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Tells the server the read has ended and closes the connection.
	 */
	public void close() {
		// Calling close again does nothing, because session is then null.
		if (session != null) {
			session.close(true);
			session = null;
		}
	}

	private void stateChanged(int state) {
		if (stateAdapter != null) {
			stateAdapter.stateChanged(state);
		}
	}
}
