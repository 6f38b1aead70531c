/*
 * The card steps of one read, in order: open, authenticate, read info. ReaderDevice sends each
 * step straight to the reader.
 */
package com.renletro.reader;

import com.renletro.packet.Packet;

import java.io.IOException;

/**
 * The card side of a TransactionThread: each call returns the card's reply.
 */
public interface CardHandler {
	Packet openId() throws IOException;

	Packet authId(Packet command) throws IOException;

	Packet readInfo(Packet command) throws IOException;
}
