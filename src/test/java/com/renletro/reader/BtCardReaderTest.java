/*
 * Exercises BtCardReader's retries and server switching, its parsing of card data and its SIM
 * calls. The test class is itself the IdCardListener, so idInfo keeps the last parsed card in the
 * card field. Every read reaches the reader through connect, which places ReaderStandIn at a fixed
 * Bluetooth address. A SamServer on a free local port is started before each test and closed after
 * it.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.Packet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.IdCardModel;
import standin.ReaderStandIn;
import standin.SamServer;

/** BtCardReader driven directly, with a Bluetooth reader and SAM servers. */
@RunWith(RobolectricTestRunner.class)
public class BtCardReaderTest implements IdCardListener {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    SamServer sam;
    ReaderStandIn reader;
    final List<Integer> asked = new ArrayList<Integer>();
    IdentityCardZ card;

    @Before
    public void setUp() throws Exception {
        sam = new SamServer(0, KEY, null, null, "", null);
        sam.start();
        // Granted on the Robolectric application before any reader is built or connected, so every
        // test runs with BLUETOOTH_CONNECT held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        reader = new ReaderStandIn(IdCardModel.load(new File("stubs/card/card.properties")), "E01A3F2B9C", "V2.1");
    }

    @After
    public void tearDown() throws Exception {
        sam.close();
    }

    BtCardReader newReader() {
        // The retry lambda receives the number of the attempt about to be made, records it in
        // asked, and allows it while it is at most 3. The state listener ignores every state.
        return new BtCardReader("", this, state -> { }, next -> asked.add(next) && next <= 3,
                new ManagerInfo().key(KEY).accessAccount("").host("127.0.0.1"));
    }

    // A fresh RFCOMM socket to the reader for each read, as the app connects.
    void connect(BtCardReader bt) throws Exception {
        // Reset before ReaderStandIn is placed at the address again, so a second connect within
        // one test starts from cleared device shadows.
        ShadowBluetoothDevice.reset();
        reader.atBluetoothAddress(ADDRESS);
        assertEquals(0, bt.connectDevice(ADDRESS));
    }

    @Test
    public void retriesTwicePerServerThenSwitchesAndStopsOnNoCard() throws Exception {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so every connection to it fails.
        ServerSocket down = new ServerSocket(0);
        down.close();
        ReaderManagerService.getManager().setServers(Arrays.asList(new ReaderServerInfo().host("127.0.0.1")
                .port(down.getLocalPort()), new ReaderServerInfo().host("127.0.0.1").port(sam.port())));
        BtCardReader bt = newReader();
        connect(bt);
        // Two attempts on the server that is down, the third on the next one.
        assertEquals(0, bt.readIdCard(20000));
        // The policy is not asked before the first attempt. It is asked for attempts 2 and 3, and
        // because attempt 3 succeeds on the SamServer, attempt 4 is never asked about.
        assertEquals(Arrays.asList(2, 3), asked);

        // A card that does not open on the first attempt ends the read without asking the policy.
        reader.card = null;
        asked.clear();
        connect(bt);
        // -8 is the result for no card. Because asked stays empty, no retry was weighed.
        assertEquals(-8, bt.readIdCard(20000));
        assertTrue(asked.isEmpty());
    }

    // Decoded card data: 3 bytes, 256 text bytes, 0, photo length (LE), photo, 3 bytes and the DN.
    static byte[] cardData(int photoLength, byte[] photo, byte[] dn) throws IOException {
        // The widths are 15, 3 (sex 1 and nation 01), 8, 35, 18, 15 and 34 (both dates plus
        // padding). They add up to 128 characters, which UTF-16LE turns into the 256-byte text
        // block.
        String text = String.format("%-15s101%-8s%-35s%-18s%-15s%-34s", "张三", "19900115", "北京市东城区",
                "110101199001150011", "东城分局", "2020010120400101");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0, 0, (byte) 0x90 });
        out.write(text.getBytes(StandardCharsets.UTF_16LE));
        // A zero byte comes first, then the photo length with its low byte first, so a length of 5
        // is written as 05 00.
        out.write(new byte[] { 0, (byte) photoLength, (byte) (photoLength >> 8) });
        out.write(photo);
        out.write(dn);
        return out.toByteArray();
    }

    static Packet result(byte[] data) {
        return new Packet().setCommand((byte) 0xF2).setBody(data);
    }

    @Test
    public void parsesTextPhotoAndDnAndRejectsShortData() throws Exception {
        BtCardReader bt = newReader();
        byte[] photo = { 1, 2, 3, 4, 5 };
        // The third byte is 16, and 16 DN bytes follow, valued 0 to 15; they are expected back as
        // uppercase hex.
        byte[] dn = { 0, 0, 16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        bt.parseIdCard(result(cardData(5, photo, dn)));
        assertEquals("张三", card.name);
        assertEquals("男", card.sex);
        assertEquals("110101199001150011", card.cardNo);
        assertEquals("东城分局", card.authority);
        assertArrayEquals(photo, card.avatar);
        assertEquals("000102030405060708090A0B0C0D0E0F", card.dn);
        // Nothing after the photo, or a DN cut short: no DN.
        bt.parseIdCard(result(cardData(5, photo, new byte[0])));
        assertNull(card.dn);
        // Cut to 10 bytes, this leaves only 7 of the 16 DN bytes.
        bt.parseIdCard(result(cardData(5, photo, Arrays.copyOf(dn, 10))));
        assertNull(card.dn);

        // 261 bytes hold the 3-byte header, the 256-byte text and the zero byte, plus only the low
        // byte of the photo length; the high byte would need a 262nd byte.
        Packet noLength = result(Arrays.copyOf(cardData(0, photo, dn), 261));
        // The length claims 100 photo bytes, but only 5 follow.
        Packet shortPhoto = result(cardData(100, photo, new byte[0]));
        assertEquals("card data too short: 261",
                assertThrows(IllegalArgumentException.class, () -> bt.parseIdCard(noLength)).getMessage());
        assertEquals("image length out of range: 100",
                assertThrows(IllegalArgumentException.class, () -> bt.parseIdCard(shortPhoto)).getMessage());
        // The carrier's JSON lacking a field gives no card.
        card = null;
        // The account china_mobile makes parseIdCard read the body as JSON. This JSON, padded with
        // zeros to 1024 bytes, has only a name, so parseIdCard throws, idInfo is never called and
        // card stays null.
        BtCardReader carrier = new BtCardReader("", this, state -> { }, null,
                new ManagerInfo().key(KEY).accessAccount("china_mobile"));
        Packet lacking = result(Arrays.copyOf(new JSONObject().put("name", "张三").toString().getBytes("UTF-8"), 1024));
        assertThrows(IllegalArgumentException.class, () -> carrier.parseIdCard(lacking));
        assertNull(card);
    }

    @Test
    public void aReadEndsWithItsOwnResult() throws Exception {
        // The reader not connected: -1, not the preset result.
        BtCardReader bt = newReader();
        // connectDevice has not been called yet, so the read stops at -1.
        assertEquals(-1, bt.readIdCard(20000));
        // A SAM server that hangs up: the network error.
        final ServerSocket hangsUp = new ServerSocket(0);
        // Accepts and closes each connection until hangsUp is closed; accept then throws and the
        // thread ends.
        new Thread(() -> {
            while (true) {
                try {
                    hangsUp.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        ReaderManagerService.getManager().setServers(Arrays.asList(new ReaderServerInfo().host("127.0.0.1")
                .port(hangsUp.getLocalPort())));
        connect(bt);
        assertEquals(-3, bt.readIdCard(20000));
        hangsUp.close();
        // No manager host and no other server: no server to read with.
        BtCardReader noHost = new BtCardReader("", this, state -> { }, null, new ManagerInfo().key(KEY).accessAccount(""));
        connect(noHost);
        assertEquals(-10, noHost.readIdCard(5000));
    }

    static void assertNotConnected(BtCardReader bt) {
        // Each SIM call must throw IOException, but only the message prefix 阅读器未连接 is checked, so
        // any text after it may vary.
        for (ThrowingRunnable call : new ThrowingRunnable[] { bt::simPowerOn, bt::simPowerOff,
                () -> bt.transmitCard(new byte[] { 0 }), bt::readCardNumber }) {
            assertTrue(assertThrows(IOException.class, call).getMessage().startsWith("阅读器未连接"));
        }
    }

    @Test
    public void simCallsNeedAConnectedReader() throws Exception {
        BtCardReader bt = newReader();
        assertNotConnected(bt);
        connect(bt);
        // Six zero bytes come first, then the ASCII serial E01A3F2B9C in hex: E is 45, 0 is 30, 1
        // is 31, and so on.
        assertEquals("000000000000" + "45303141334632423943", bt.readCardNumber());
        // cancelRead drops the connection, so every SIM call fails again.
        bt.cancelRead();
        assertNotConnected(bt);
    }

    /**
     * Only the latest card is kept, so tests that expect no card set card to null first.
     */
    @Override
    public void idInfo(IdentityCardZ card) {
        this.card = card;
    }

    /**
     * The remaining listener callbacks are not checked by these tests.
     */
    public void onNetDelayChange(long ms) { }

    public void idInfoText(byte[] text) { }

    public void idImage(byte[] image) { }
}
