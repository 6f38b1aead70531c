package standin;

import com.renletro.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for a second-generation ID card, shared by the NFC, Bluetooth and USB stand-ins. It is
 * built from a card file (properties: name, sex, nation, birth, address, id, authority, validFrom,
 * validTo, photo) and answers the card frames: 0x90 open (its 16-byte id), 0xA4 auth (the
 * challenge XOR the id) and 0xA5 read (body: offset and length, 2 bytes LE each) of its data, the
 * 256-byte UCS-2 text block, the photo length (2 bytes LE) and the photo.
 */
public class IdCardModel {
	final byte[] id;
	final byte[] data;
	private boolean authenticated;
	/**
	 * Reads left before the card is taken away; -1 keeps it in place.
	 */
	public int readsBeforeRemoval = -1;

	public IdCardModel(byte[] id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public static IdCardModel load(File file) throws IOException {
		Properties card = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			card.load(in);
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		String[][] fields = { { "name", "15" }, { "sex", "1" }, { "nation", "2" }, { "birth", "8" },
				{ "address", "35" }, { "id", "18" }, { "authority", "15" }, { "validFrom", "8" },
				{ "validTo", "8" }, { "newAddress", "18" } };
		for (String[] field : fields) {
			char[] value = Arrays.copyOf(card.getProperty(field[0], "").toCharArray(), Integer.parseInt(field[1]));
			for (int i = 0; i < value.length; i++) {
				char c = value[i] == 0 ? ' ' : value[i];
				text.write(c);
				text.write(c >> 8);
			}
		}
		byte[] photo = Files.readAllBytes(new File(file.getParentFile(), card.getProperty("photo")).toPath());
		text.write(photo.length);
		text.write(photo.length >> 8);
		text.write(photo);
		try {
			byte[] id = MessageDigest.getInstance("MD5").digest(card.getProperty("id").getBytes(StandardCharsets.UTF_8));
			return new IdCardModel(id, text.toByteArray());
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public boolean present() {
		return readsBeforeRemoval != 0;
	}

	/**
	 * The card's reply to a command, with its checksum.
	 */
	public Packet answer(Packet command) {
		Packet reply = new Packet().setCommand(command.getCommand());
		byte[] body = command.getBody();
		if (command.getCommand() == (byte) 0x90) {
			authenticated = false;
			reply.setBody(id);
		} else if (command.getCommand() == (byte) 0xA4) {
			byte[] response = new byte[body.length];
			for (int i = 0; i < body.length; i++) {
				response[i] = (byte) (body[i] ^ id[i % id.length]);
			}
			authenticated = true;
			reply.setBody(response);
		} else if (command.getCommand() == (byte) 0xA5 && authenticated && body.length >= 4) {
			int offset = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
			int length = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
			reply.setBody(Arrays.copyOfRange(data, offset, Math.min(offset + length, data.length)));
			if (readsBeforeRemoval > 0) {
				readsBeforeRemoval--;
			}
		} else {
			reply.setFlag((byte) 1);
		}
		return reply.computeChecksum();
	}
}
