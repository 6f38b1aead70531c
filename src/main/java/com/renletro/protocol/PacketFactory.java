/*
 * Chooses which Packet subclass to build for a command byte, so that only command 0 is handled as
 * JSON.
 */
package com.renletro.protocol;

import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;

public class PacketFactory {

	/**
	 * Command 0x00 carries JSON (the auth and manager requests and their replies); every other
	 * command is a plain frame.
	 */
	public static Packet create(byte command) {
		return command == 0 ? new JsonPacket() : new Packet();
	}
}
