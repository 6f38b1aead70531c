/*
 * Sends one authentication request over a Session and returns the reply's code. When
 * info.authorise() is false it returns 0 without sending anything. Otherwise it lists each known
 * server's host and priority, AES-encrypts the access password with the hex key, and packs these
 * and the device fields into a JSON packet with command 0. It then sends the packet and blocks for
 * one reply. A JSON reply with code 0 also stores ACCESS_ID in the session; no reply, a non-JSON
 * reply or any exception gives 99.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.crypto.AesCipher;
import com.renletro.json.JsonArray;
import com.renletro.json.JsonObject;
import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;
import com.renletro.session.PacketHandler;
import com.renletro.session.Session;
import com.renletro.util.HexUtil;

import java.util.List;

public class AuthRequestHandler implements PacketHandler {

	private ManagerInfo info = null;
	private ReaderServerInfo serverInfo ;
	
	public AuthRequestHandler(ManagerInfo info, ReaderServerInfo serverInfo) {
		this.info = info;		
		this.serverInfo = serverInfo;
	}

	public int sendAuthRequest(Session session) {
		// 不需要激活，可直接返回
		if (!this.info.authorise()) {
			return 0;
		}
		try {
			// 发送认证请求
			JsonPacket req = new JsonPacket();
			String guid = TransactionSerial.getInstance().getGuid();
			JsonArray serverDelays = new JsonArray();
			// The list is copied into an array first, so the loop works on the servers present at
			// this moment.
			List<ReaderServerInfo> servers = ReaderManagerService.getManager().servers();
			ReaderServerInfo[] serverArray = new ReaderServerInfo[servers.size()];
			servers.toArray(serverArray);
			for (ReaderServerInfo server : serverArray) {
				JsonObject serverDelay = new JsonObject();
				serverDelay.set("IP", server.host());
				serverDelay.set("DELAY", server.priority());
				serverDelays.add(serverDelay);
			}
			// 加密密码
			AesCipher aes = new AesCipher(); 
			// Spaces are stripped so a key written as spaced hex byte pairs parses the same as a
			// compact one; the ciphertext is sent as hex.
			byte[] password = aes.encrypt(info.accessPassword().getBytes(), HexUtil.parseHex(info.key().replaceAll(" ", "")));
			String passwordHex = HexUtil.toHex(password, 0, 0, password.length);
			
			req.
			put("ACCESS_ACCOUNT", info.accessAccount()).
			put("ACCESS_PASSWORD", passwordHex).
			put("DEVICE_SN", info.deviceSn()).
			put("DEVICE_CONNECT_METHOD", info.connectMethod()).
			put("BUSINESS_DATA", info.datas()).
			put("SEQUENCE", guid).
			put("SERVER_NET_DELAY", serverDelays).
			put("NET_DELAY", this.serverInfo.priority()).
			put("TERMINAL", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).
			put("TERMINAL_VERSION", (android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE)).
			put("DRIVER_VERSION", info.driverVersion()).
			put("IDENTITY", info.identity()).
			put("DECRYPT_PHOTO", info.isDecryptPhoto()).
			put("TOKEN", info.token()).
			put("REDIS_SERVER", info.redisServer()).
			put("APP_ID", info.appid()).
			put("API_VERSION", info.apiVersion()).
			setCommand((byte)0x0);
			
			session.send(req);
			Packet packet = session.receive();
			if (packet == null || !(packet instanceof JsonPacket)) {
				return 99;
			}
			JsonPacket jpkt = (JsonPacket) packet;
			if (0 == jpkt.getCode()) {
				session.setAttribute("ACCESS_ID", jpkt.get("ACCESS_ID"));
			}
			// Any nonzero code from the server is returned to the caller unchanged.
			return jpkt.getCode();
		} catch (Exception e) {
			Log.e("", "", e);
		}
		return 99;
	}

	@Override
	public int handle(Session session, JsonPacket packet) {
		return sendAuthRequest(session);
	}

}
