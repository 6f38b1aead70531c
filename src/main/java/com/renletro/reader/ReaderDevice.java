/*
 * Wraps a ReaderSession and turns each card step into one request packet and its reply through
 * transCmd. Each open builds a new session with the state adapter set before it. transCmd and
 * every command built on it need a prior open, since before that session is null.
 */
package com.renletro.reader;

import com.renletro.packet.Packet;

import java.io.IOException;

/**
 * The reader a ReadIDCardDriver reads through, on a ReaderSession: open() takes the USB reader,
 * open(address) a Bluetooth one.
 */
public class ReaderDevice implements CardHandler {
	/**
	 * Handed to each new session, so it must be set before open to take effect.
	 */
	private ReaderStateAdapter stateAdapter;
	private ReaderSession session;

	public void setStateAdapter(ReaderStateAdapter stateAdapter) {
		this.stateAdapter = stateAdapter;
	}

	public int open() {
		session = new ReaderSession(stateAdapter);
		return session.connect();
	}

	public int open(String address) {
		session = new ReaderSession(stateAdapter);
		return session.connectTo(address);
	}

	public void close() {
		if (session != null) {
			session.close();
		}
	}

	/**
	 * Ends the ID-card transaction on the reader link.
	 */
	public void closeId() {
		if (session != null) {
			session.reset();
		}
	}

	public int state() {
		// STATE_READER_NONE until the first open.
		return session == null ? ReadIDCardDriver.STATE_READER_NONE : session.getState();
	}

	public Packet transCmd(Packet packet) throws IOException {
		return session.transceive(packet);
	}

	public Packet cardPowerOn() throws IOException {
		// Built with a fixed command, flag and checksum byte, and sent like any other command.
		return transCmd(new Packet().setCommand((byte) 0x11).setFlag((byte) 0).setChecksum((byte) 0x11));
	}

	public Packet transmitAPDU(Packet packet) throws IOException {
		return transCmd(packet);
	}

	@Override
	public Packet openId() throws IOException {
		// Only the command and flag are set here.
		return transCmd(new Packet().setCommand(ReadIDCardDriver.CMD_RF_OPEN_ID).setFlag((byte) 0));
	}

	@Override
	public Packet authId(Packet command) throws IOException {
		return transCmd(command);
	}

	@Override
	public Packet readInfo(Packet command) throws IOException {
		return transCmd(command);
	}
}
