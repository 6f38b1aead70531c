/*
 * Compares frames built by Packet byte for byte, parses a frame found at an offset, round-trips a
 * JsonPacket, and expects IOException where a frame's size and its length field disagree.
 */
package com.renletro.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class PacketTest {
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void buildsAndParsesTheFrame() throws IOException {
        // 55 AA, length = body + 2 (LE), command, flag, body, checksum = command ^ flag ^ body
        byte[] frame = bytes(0x55, 0xAA, 0x04, 0x00, 0xA5, 0x01, 0x0F, 0x30, 0x9B);
        // The checksum works out as A5 ^ 01 = A4, then A4 ^ 0F = AB, then AB ^ 30 = 9B; the length
        // 04 00 is the 2-byte body plus 2.
        assertArrayEquals(frame, new Packet().setCommand((byte) 0xA5).setFlag((byte) 1).setBody(bytes(0x0F, 0x30))
                .computeChecksum().toBytes());
        byte[] big = new Packet().setBody(new byte[300]).toBytes();
        // A 300-byte body gives a length of 302 = 0x012E, written low byte first as 2E 01.
        assertArrayEquals(bytes(0x55, 0xAA, 0x2E, 0x01), java.util.Arrays.copyOf(big, 4));

        Packet parsed = new Packet();
        byte[] shifted = new byte[frame.length + 3];
        System.arraycopy(frame, 0, shifted, 3, frame.length);
        // Parsing from offset 3 skips the three leading zero bytes, so toBytes must give back the
        // frame alone.
        parsed.parse(shifted, 3);
        assertEquals((byte) 0xA5, parsed.getCommand());
        assertEquals(1, parsed.getFlag());
        assertArrayEquals(frame, parsed.toBytes());

        // A JSON frame keeps its JSON.
        JsonPacket json = new JsonPacket();
        json.parse(new JsonPacket().put("ACCESS_ID", "a1").toBytes());
        assertEquals("a1", json.get("ACCESS_ID"));
    }

    @Test
    public void rejectsShortDataAndBadLengths() {
        // too short; length below 2; length past the end
        byte[][] bad = { bytes(0x55, 0xAA, 0x02, 0x00, 0x90, 0x00), bytes(0x55, 0xAA, 0x01, 0x00, 0x90, 0x00, 0x90),
                bytes(0x55, 0xAA, 0x04, 0x00, 0x90, 0x00, 0x01, 0x91) };
        // As in the first test, a frame is 4 header bytes, then as many bytes as its length, then
        // a checksum, which makes 9 for length 4. The first case holds 6 of the 7 bytes its length
        // needs, and the last holds 8 of 9.
        for (byte[] data : bad) {
            try {
                new Packet().parse(data);
                fail("parsed " + java.util.Arrays.toString(data));
            } catch (IOException expected) {
            }
        }
    }
}
