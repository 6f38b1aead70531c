package standin;

import com.renletro.codec.BlockCipher;
import com.renletro.crypto.AesCipher;
import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;
import com.renletro.session.Session;
import com.renletro.util.CardDecryptor;
import com.renletro.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SAM decoding server and the reader-manager server: one TCP server on this
 * machine speaking the module's frames (Session, Packet, JsonPacket).
 * <p>
 * SAM role: when an account is set, the client's first frame must be the auth JsonPacket (wrong
 * account or password: HEAD.CODE 1). Then it drives the read: after the card's open reply it sends
 * an auth command (0xA4) with a random challenge, read commands (0xA5) for the card's data, and
 * the result (0xF4) built from that data and encrypted with the shared key. Frames relayed by a
 * phone's NFC pass through its block cipher. The auth command tells the two apart: it goes in the
 * NFC form, whose body a reader hands the card as its challenge while the phone deciphers it into
 * the plain command, and the card's answer fits only one of the two.
 * <p>
 * Manager role: a JsonPacket with ACTION SERVICE gets the server list given, ACTION UPLOAD has its
 * file stored in the uploads folder; both need the account and password.
 * <p>
 * Run: java standin.SamServer port=9000 key=32-hex-digits [account=a password=p]
 * [servers=host:port,...] [uploads=folder]
 */
public class SamServer extends Thread {
	private static final byte[] NFC_KEY = new byte[16];
	private static final int CHUNK = 200;
	private final ServerSocket server;
	private final byte[] key;
	private final String account;
	private final String password;
	private final String servers;
	private final File uploads;

	public SamServer(int port, String key, String account, String password, String servers, File uploads)
			throws IOException {
		this.server = new ServerSocket(port);
		this.key = HexUtil.parseHex(key);
		this.account = account;
		this.password = password;
		this.servers = servers;
		this.uploads = uploads;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		java.util.Properties options = new java.util.Properties();
		for (String arg : args) {
			options.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		SamServer sam = new SamServer(Integer.parseInt(options.getProperty("port", "9000")),
				options.getProperty("key"), options.getProperty("account"), options.getProperty("password"),
				options.getProperty("servers", ""), new File(options.getProperty("uploads", "uploads")));
		System.out.println("SAM server on port " + sam.port());
		sam.run();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread() {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket socket) {
		Session session = Session.create(socket, null, null);
		try {
			Packet first = session.receive();
			if (first instanceof JsonPacket && ((JsonPacket) first).get("ACTION") != null) {
				manage(session, (JsonPacket) first);
				return;
			}
			if (account != null) {
				boolean allowed = first instanceof JsonPacket && account.equals(((JsonPacket) first).get("ACCESS_ACCOUNT"))
						&& password.equals(new String(new CardDecryptor().decrypt(
								HexUtil.parseHex((String) ((JsonPacket) first).get("ACCESS_PASSWORD")), key)));
				session.send(reply(allowed ? 0 : 1, new JSONObject().put("ACCESS_ID", UUID.randomUUID().toString())));
				if (!allowed) {
					return;
				}
				first = session.receive();
			}
			read(session, first);
			session.receive();
		} catch (Exception e) {
			System.out.println("SAM server: " + e);
		} finally {
			session.close(false);
		}
	}

	/**
	 * Reads the card through the client and sends it the result.
	 */
	private void read(Session session, Packet open) throws Exception {
		boolean plainFrame = checksumMatches(open);
		byte[] plainId = open.getBody().clone();
		crypt(open, 0);
		boolean nfcFrame = checksumMatches(open);
		if (open.getCommand() != (byte) 0x90 || open.getFlag() != 0 || !(plainFrame || nfcFrame) || plainId.length < 16) {
			session.send(new Packet().setCommand((byte) 0xFF).setFlag((byte) 1).computeChecksum());
			return;
		}
		byte[] challenge = new byte[8];
		new SecureRandom().nextBytes(challenge);
		Packet auth = nfcForm(new Packet().setCommand((byte) 0xA4).setBody(challenge));
		session.send(auth);
		Packet answer = session.receive();
		boolean nfc = !(plainFrame && answers(answer, auth.getBody(), plainId));
		byte[] id = nfc ? open.getBody() : plainId;
		if (nfc) {
			crypt(answer, 0);
			if (!nfcFrame || !answers(answer, challenge, id)) {
				answer = null;
			}
		}
		if (answer == null) {
			session.send(new Packet().setCommand((byte) 0xFF).setFlag((byte) 1).computeChecksum());
			return;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int total = 258;
		while (data.size() < total) {
			int length = Math.min(CHUNK, total - data.size());
			answer = command(session, nfc, new Packet().setCommand((byte) 0xA5).setBody((byte) data.size(),
					(byte) (data.size() >> 8), (byte) length, (byte) (length >> 8)));
			if (answer == null) {
				return;
			}
			data.write(answer.getBody());
			if (total == 258 && data.size() >= 258) {
				byte[] head = data.toByteArray();
				total += (head[256] & 0xFF) | (head[257] & 0xFF) << 8;
			}
		}
		byte[] card = data.toByteArray();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(new byte[] { 0, 0, (byte) 0x90 });
		result.write(card, 0, 256);
		result.write(0);
		result.write(card, 256, card.length - 256);
		result.write(new byte[] { 0, 0, 16 });
		result.write(id, 0, 16);
		byte[] body = new AesCipher().encrypt(Arrays.copyOf(result.toByteArray(), Math.max(result.size(), 1024)), key);
		session.send(new Packet().setCommand((byte) 0xF4).setBody(body).computeChecksum());
	}

	/**
	 * Sends a card command through the client and returns the card's reply, or null when the card
	 * did not answer it.
	 */
	private Packet command(Session session, boolean nfc, Packet frame) throws IOException {
		session.send(nfc ? nfcForm(frame) : frame.computeChecksum());
		Packet reply = session.receive();
		if (nfc) {
			crypt(reply, 0);
		}
		return reply.getCommand() == frame.getCommand() && reply.getFlag() == 0 ? reply : null;
	}

	/**
	 * The command as the phone's NFC takes it: the whole frame, block-ciphered, as the body.
	 */
	private static Packet nfcForm(Packet frame) throws IOException {
		byte[] raw = frame.computeChecksum().toBytes();
		byte[] body = Arrays.copyOf(raw, (raw.length + 4 + 15) / 16 * 16);
		new BlockCipher().process(body, body.length, NFC_KEY, body, 1);
		return new Packet().setCommand(frame.getCommand()).setBody(body).computeChecksum();
	}

	/**
	 * Whether the card's auth reply is the challenge XOR its id.
	 */
	private static boolean answers(Packet reply, byte[] challenge, byte[] id) {
		if (reply.getCommand() != (byte) 0xA4 || reply.getFlag() != 0 || reply.getBody().length < 8) {
			return false;
		}
		for (int i = 0; i < 8; i++) {
			if (reply.getBody()[i] != (byte) (challenge[i] ^ id[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Mode 1 encrypts, 0 decrypts the whole 16-byte blocks of the body in place.
	 */
	private static void crypt(Packet packet, int mode) throws IOException {
		byte[] body = packet.getBody();
		new BlockCipher().process(body, body.length / 16 * 16, NFC_KEY, body, mode);
	}

	private static boolean checksumMatches(Packet packet) {
		byte[] sent = packet.toBytes();
		byte[] computed = new Packet().setCommand(packet.getCommand()).setFlag(packet.getFlag())
				.setBody(packet.getBody()).computeChecksum().toBytes();
		return sent[sent.length - 1] == computed[computed.length - 1];
	}

	private void manage(Session session, JsonPacket request) throws Exception {
		boolean allowed = account != null && account.equals(request.get("ACCESS_ACCOUNT"))
				&& password.equals(request.get("ACCESS_PASSWORD"));
		JSONObject body = new JSONObject();
		if (allowed && "SERVICE".equals(request.get("ACTION"))) {
			JSONArray list = new JSONArray();
			for (String server : servers.split(",")) {
				if (server.contains(":")) {
					list.put(new JSONObject().put("IP", server.substring(0, server.lastIndexOf(':')))
							.put("PORT", Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))));
				}
			}
			body.put("SERVERS", list);
		} else if (allowed && "UPLOAD".equals(request.get("ACTION"))) {
			uploads.mkdirs();
			Files.write(new File(uploads, new File((String) request.get("FILE_NAME")).getName()).toPath(),
					Base64.getDecoder().decode((String) request.get("FILE_DATA")));
		}
		session.send(reply(allowed ? 0 : 1, body));
	}

	private static JsonPacket reply(int code, JSONObject body) throws Exception {
		JsonPacket reply = new JsonPacket();
		reply.setBody(new JSONObject().put("HEAD", new JSONObject().put("CODE", code)).put("BODY", body).toString()
				.getBytes("UTF-8"));
		return reply;
	}
}
