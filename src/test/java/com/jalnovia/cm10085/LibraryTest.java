/*
 * Tests the low-level pieces one at a time. It covers Packet framing and its refusals, Session and
 * ReaderConnection carrying packets over a real loopback socket pair, the Base64 stream checked
 * both ways against the JDK encoder, RSA block encryption opened with the JDK cipher, and
 * ByteUtils endian conversion. socketPair supplies connected sockets to the network tests.
 * parseRefusal, with Screens.refusal, turns a thrown failure into its message so the exact refusal
 * text can be asserted. No test relies on state left by another.
 */
package com.jalnovia.cm10085;

import static com.jalnovia.cm10085.Screens.refusal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.common.Base64OutputStream;
import com.renletro.common.ByteUtils;
import com.renletro.crypto.RsaBlockEncryptor;
import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;
import com.renletro.reader.ReaderConnection;
import com.renletro.session.Session;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The framing, codec and crypto pieces other code uses.
 */
public class LibraryTest {

    /** A connected pair of sockets on this machine: [client, server side]. */
    static Socket[] socketPair() throws IOException {
        // Port 0 takes a free ephemeral port, and the backlog of 1 lets the client's connect
        // complete before accept is called; closing the listening socket afterwards leaves the
        // accepted socket open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            return new Socket[] { client, server.accept() };
        }
    }

    @Test
    public void packetParsesFromAnOffsetAndRefusesBadFrames() throws Exception {
        // The checksum is computed before toBytes so the serialised frame is valid; parse must
        // later reproduce exactly these bytes.
        byte[] frame = new Packet().setCommand((byte) 0xA4).setBody(new byte[] { 1, 2, 3 }).computeChecksum().toBytes();
        // Placing the frame two bytes into a larger array checks that parse honours its offset
        // instead of reading from index 0.
        byte[] shifted = new byte[frame.length + 2];
        System.arraycopy(frame, 0, shifted, 2, frame.length);
        Packet parsed = new Packet();
        parsed.parse(shifted, 2);
        assertEquals((byte) 0xA4, parsed.getCommand());
        assertArrayEquals(new byte[] { 1, 2, 3 }, parsed.getBody());
        assertArrayEquals(frame, parsed.toBytes());

        // Six bytes fall below the minimum named in the refusal, so the size check fires before
        // any field is read.
        assertEquals("数据格式不正确，长度应当大于7", parseRefusal(new byte[6]));
        // A length field longer than the bytes that follow, and one shorter than command + flag.
        assertEquals("数据格式不正确，长度字段无效: 5", parseRefusal(Arrays.copyOf(frame, frame.length - 1)));
        // Seven bytes pass the size check, but a length of 1 cannot cover both command and flag,
        // so the frame is refused as invalid.
        assertEquals("数据格式不正确，长度字段无效: 1", parseRefusal(new byte[] { 0x55, (byte) 0xAA, 1, 0, 0, 0, 0 }));
    }

    /**
     * Wraps parse in a callable that returns null so Screens.refusal can report the message of
     * whatever parse throws.
     */
    static String parseRefusal(byte[] frame) {
        return refusal(() -> {
            new Packet().parse(frame);
            return null;
        });
    }

    @Test
    public void sessionCarriesAJsonPacket() throws Exception {
        Socket[] pair = socketPair();
        // Each end gets its own Session on the same pair; the packet written by one arrives at the
        // other as a JsonPacket again, with COUNT still the integer 2 rather than text.
        Session.create(pair[0], null, null).send(new JsonPacket().put("ACTION", "list").put("COUNT", 2));
        Packet received = Session.create(pair[1], null, null).receive();
        assertTrue(received instanceof JsonPacket);
        assertEquals("list", ((JsonPacket) received).get("ACTION"));
        assertEquals(2, ((JsonPacket) received).get("COUNT"));
        pair[0].close();
    }

    @Test
    public void readerConnectionFramesPacketsAndRefusesABadLength() throws Exception {
        Socket[] pair = socketPair();
        ReaderConnection client = new ReaderConnection(pair[0]) {
        };
        ReaderConnection server = new ReaderConnection(pair[1]) {
        };
        client.send(new Packet().setCommand((byte) 0x12).setBody(new byte[] { (byte) 0xA0, (byte) 0xA4 }).computeChecksum());
        Packet received = server.receive(new Packet());
        assertEquals(0x12, received.getCommand());
        assertArrayEquals(new byte[] { (byte) 0xA0, (byte) 0xA4 }, received.getBody());

        // These raw bytes bypass send's framing, so the receiver's length check meets a value it
        // refuses, reported as 1.
        new DataOutputStream(pair[0].getOutputStream()).write(new byte[] { 2, 1, 0 });
        assertEquals("数据长度错误:1", refusal(() -> server.receive(new Packet())));
        client.closeConnection(false);
        server.closeConnection(false);
    }

    @Test
    public void base64StreamMatchesTheJdk() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // i * 37 wraps when cast to byte, spreading values over the whole byte range,
            // negatives included.
            data[i] = (byte) (i * 37);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Base64OutputStream encoder = new Base64OutputStream(text, 1 | 8);
        encoder.write(data);
        encoder.close();
        // 136 characters: a line break after the first 76.
        assertEquals(Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(data), text.toString("US-ASCII"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Flag 0 makes the same class decode; the encoded text, line break included, must come
        // back as the original 100 bytes.
        Base64OutputStream decoder = new Base64OutputStream(bytes, 0);
        decoder.write(text.toByteArray());
        decoder.close();
        assertArrayEquals(data, bytes.toByteArray());
        assertEquals("Invalid character in Base64 data.", refusal(() -> {
            // An asterisk is outside the Base64 alphabet, so write itself is refused without
            // waiting for close.
            new Base64OutputStream(new ByteArrayOutputStream(), 0).write("QU*=".getBytes());
            return null;
        }));
        assertEquals("Base64 input not properly padded.", refusal(() -> {
            OutputStream unpadded = new Base64OutputStream(new ByteArrayOutputStream(), 0);
            // QUJD is a complete group, but the two characters after the line break lack the
            // padding a final group needs; close is called so that leftover gets checked.
            unpadded.write("QUJD\nQQ".getBytes());
            unpadded.close();
            return null;
        }));
    }

    @Test
    public void rsaBlocksDecryptWithTheMatchingPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks, and PKCS#1 padding leaves at most 117 plain bytes
        // per block, so 250 bytes split 117, 117 and 16 across three blocks.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(key);
        // The key string is the Base64 of modulus then exponent, each written as a four-byte
        // big-endian length followed by its two's-complement bytes.
        for (byte[] number : new byte[][] { publicKey.getModulus().toByteArray(), publicKey.getPublicExponent().toByteArray() }) {
            out.writeInt(number.length);
            out.write(number);
        }
        byte[] plain = new byte[250];
        Arrays.fill(plain, (byte) 7);
        plain[249] = 9;

        byte[] sealed = RsaBlockEncryptor.encrypt(plain, Base64.getEncoder().encodeToString(key.toByteArray()), 1024);
        assertEquals(3 * 128, sealed.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Each 128-byte block opens on its own, showing that every chunk is padded separately
            // rather than chained to the one before.
            byte[] block = cipher.doFinal(sealed, i * 128, 128);
            assertEquals(i < 2 ? 117 : 16, block.length);
            opened.write(block);
        }
        assertArrayEquals(plain, opened.toByteArray());
    }

    @Test
    public void byteUtilsReadAndWriteBothEndians() {
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteUtils.intToBytes(0x01020304, true));
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, ByteUtils.intToBytes(0x01020304, false));
        assertEquals(0x01020304, ByteUtils.bytesToInt(true, 0, 4, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        assertEquals(0x01020304, ByteUtils.bytesToInt(false, 0, 4, (byte) 4, (byte) 3, (byte) 2, (byte) 1));
        // Big-endian from offset 1 for two bytes: 0x34 then 0x12 gives 0x3412, and the 9s on
        // either side are never read.
        assertEquals(0x3412, ByteUtils.bytesToInt(true, 1, 2, (byte) 9, (byte) 0x34, (byte) 0x12, (byte) 9));
        // A length past the end is cut to the bytes left.
        assertEquals(0x1234, ByteUtils.bytesToInt(false, 2, 4, (byte) 9, (byte) 9, (byte) 0x34, (byte) 0x12));
    }
}
