package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for a SIM card in a reader: a small GSM file system answering class A0 APDUs (SELECT,
 * GET RESPONSE, READ/UPDATE BINARY and RECORD, the A0F4 IMSI write to both 6F07 files, and the
 * toolkit's TERMINAL PROFILE/RESPONSE, ENVELOPE and FETCH). A new card is blank: its ICCID is set,
 * every other file is all FF.
 */
public class SimCardModel {
	/** Direct convention, T=0, two historical bytes. */
	public static final byte[] ATR = { 0x3B, 0x02, 0x14, 0x50 };
	/** EF contents by path ("7F20/6F07"); a record file holds its records one after another. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, Integer> recordLength = new HashMap<String, Integer>();
	String df = "3F00";
	String ef;
	byte[] response = new byte[0];
	byte[] pending;
	boolean powered;

	/** iccid: the 20 digits, stored nibble-swapped as GSM keeps them. */
	public SimCardModel(String iccid) {
		byte[] raw = new byte[10];
		for (int i = 0; i < 10; i++) {
			raw[i] = (byte) Integer.parseInt("" + iccid.charAt(2 * i + 1) + iccid.charAt(2 * i), 16);
		}
		files.put("3F00/2FE2", raw);
		files.put("7F20/6F07", blank(9));
		files.put("7FF0/6F07", blank(9));
		records("7F10/6F40", 28, 2);
		records("7F10/6F42", 40, 2);
	}

	static byte[] blank(int length) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) 0xFF);
		return b;
	}

	void records(String path, int length, int count) {
		files.put(path, blank(length * count));
		recordLength.put(path, length);
	}

	public byte[] powerOn() {
		powered = true;
		df = "3F00";
		ef = null;
		return ATR;
	}

	public void powerOff() {
		powered = false;
	}

	/** The answer to one APDU: response data, then the status word. */
	public byte[] transmit(byte[] apdu) {
		if (apdu.length < 5) {
			return sw(0x6700);
		}
		if (apdu[0] != (byte) 0xA0) {
			return sw(0x6E00);
		}
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		byte[] file = ef == null ? null : files.get(ef);
		Integer record = ef == null ? null : recordLength.get(ef);
		switch (ins) {
		case 0xA4:
			return data.length != 2 || p3 != 2 ? sw(0x6700) : select(String.format("%02X%02X", data[0], data[1]));
		case 0xC0:
			return p3 > response.length ? sw(0x6700) : reply(Arrays.copyOf(response, p3));
		case 0xB0:
		case 0xD6:
			if (file == null || record != null) {
				return sw(file == null ? 0x9400 : 0x9408);
			}
			int offset = p1 << 8 | p2;
			if (offset + p3 > file.length) {
				return sw(0x6B00);
			}
			if (ins == 0xB0) {
				return reply(Arrays.copyOfRange(file, offset, offset + p3));
			}
			System.arraycopy(data, 0, file, offset, p3);
			return sw(0x9000);
		case 0xB2:
		case 0xDC:
			if (file == null || record == null) {
				return sw(file == null ? 0x9400 : 0x9408);
			}
			if (p2 != 4 || p3 != record) {
				return sw(p2 != 4 ? 0x6B00 : 0x6700);
			}
			if (p1 < 1 || p1 * record > file.length) {
				return sw(0x9402);
			}
			if (ins == 0xB2) {
				return reply(Arrays.copyOfRange(file, (p1 - 1) * record, p1 * record));
			}
			System.arraycopy(data, 0, file, (p1 - 1) * record, record);
			return sw(0x9000);
		case 0xF4:
			// The IMSI for the 2G and the 3G side at once: 9 bytes each.
			if (p3 != 18 || data.length != 18) {
				return sw(0x6700);
			}
			files.put("7F20/6F07", Arrays.copyOfRange(data, 0, 9));
			files.put("7FF0/6F07", Arrays.copyOfRange(data, 9, 18));
			return sw(0x9000);
		case 0x10:
		case 0x14:
			return sw(0x9000);
		case 0xC2:
			// The toolkit applet answers an envelope with a SEND SHORT MESSAGE pending that
			// carries the envelope's CRC-32.
			if (data.length != p3) {
				return sw(0x6700);
			}
			CRC32 crc = new CRC32();
			crc.update(data);
			long value = crc.getValue();
			pending = new byte[] { (byte) 0xD0, 0x0F, (byte) 0x81, 0x03, 0x01, 0x13, 0x00, (byte) 0x82, 0x02,
					(byte) 0x81, (byte) 0x83, (byte) 0x8B, 0x04, (byte) (value >> 24), (byte) (value >> 16),
					(byte) (value >> 8), (byte) value };
			return sw(0x9100 | pending.length);
		case 0x12:
			if (pending == null || p3 != pending.length) {
				return sw(pending == null ? 0x6F00 : 0x6700);
			}
			byte[] command = pending;
			pending = null;
			return reply(command);
		default:
			return sw(0x6D00);
		}
	}

	/** GSM selection: the MF, a DF under the MF, or an EF of the current DF. */
	byte[] select(String id) {
		boolean isDf = id.equals("3F00") || files.keySet().stream().anyMatch(p -> p.startsWith(id + "/"));
		String path = df + "/" + id;
		if (!isDf && !files.containsKey(path)) {
			return sw(0x9404);
		}
		response = new byte[isDf ? 22 : 15];
		response[4] = (byte) Integer.parseInt(id.substring(0, 2), 16);
		response[5] = (byte) Integer.parseInt(id.substring(2), 16);
		if (isDf) {
			df = id;
			ef = null;
			response[6] = (byte) (id.equals("3F00") ? 1 : 2);
			response[12] = 9;
		} else {
			ef = path;
			Integer record = recordLength.get(path);
			int size = files.get(path).length;
			response[2] = (byte) (size >> 8);
			response[3] = (byte) size;
			response[6] = 4;
			response[12] = 2;
			response[13] = (byte) (record == null ? 0 : 1);
			response[14] = (byte) (record == null ? 0 : record);
		}
		return sw(0x9F00 | response.length);
	}

	static byte[] reply(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	static byte[] sw(int word) {
		return new byte[] { (byte) (word >> 8), (byte) word };
	}
}
