/*
 * Processes a JSON packet received on a session and returns an int result.
 */
package com.renletro.session;

import com.renletro.packet.JsonPacket;

public interface PacketHandler
{
	int handle(Session session, JsonPacket packet);
}
