/*
 * Drives ReadIDCardDriver with ReaderStandIn plugged in through ShadowReaderUsbConnection. It
 * checks the order of servers across retries, the results that end a read at once, how returned
 * frames become an IdentityCardZ, and the serial and name read from the reader. The retry policy
 * counts its calls in asked and allows attempts up to limit, which tests change before a read. The
 * server list lives in ReaderManagerService's manager, so tearDown empties it and closes every
 * socket after each test.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.crypto.AesCipher;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.Packet;
import com.renletro.util.HexUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import standin.IdCardModel;
import standin.ReaderStandIn;
import standin.SamServer;
import standin.ShadowReaderUsbConnection;

/**
 * The rules ReadIDCardDriver rests on, driven directly over the USB reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIDCardDriverTest {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    final ManagerInfo info = new ManagerInfo().key(KEY).accessAccount("");
    final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    IdCardModel model;
    ReaderStandIn reader;
    ReadIDCardDriver driver;
    IdentityCardZ card;
    int asked;
    int limit = 3;

    @Before
    public void setUp() throws Exception {
        // context is a static field, and it is set before the driver is constructed.
        ReaderManagerService.context = RuntimeEnvironment.getApplication();
        model = IdCardModel.load(new File("stubs/card/card.properties"));
        reader = new ReaderStandIn(model, "E01A3F2B9C", "V2.1");
        ShadowReaderUsbConnection.plugIn(reader, true);
        driver = new ReadIDCardDriver(new IdCardListener() {
            public void onNetDelayChange(long ms) {
            }

            public void idInfoText(byte[] text) {
            }

            public void idImage(byte[] image) {
            }

            public void idInfo(IdentityCardZ read) {
                card = read;
            }
        }, state -> {
        }, next -> {
            // next is the number of the attempt about to be made, and asked counts every time the
            // policy is consulted.
            asked++;
            return next <= limit;
        }, info, new ReaderDevice());
    }

    @After
    public void tearDown() throws Exception {
        ReaderManagerService.getManager().setServers(new ArrayList());
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    /**
     * A server that takes each connection and closes it, noting its name in seen.
     */
    ReaderServerInfo server(final String name, final List<String> seen) throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        sockets.add(socket);
        new Thread(() -> {
            while (true) {
                // try-with-resources closes each accepted socket at once, so every attempt on
                // these servers fails. seen must be a synchronized list because these threads add
                // to it.
                try (Socket taken = socket.accept()) {
                    seen.add(name);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return new ReaderServerInfo().host("127.0.0.1").port(socket.getLocalPort());
    }

    @Test
    public void triesEachServerTwiceAndFallsBackToTheFirst() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        assertEquals(0, driver.openReader());
        // With limit 7, the policy allows attempts 2 to 7 and refuses the 8th, so exactly seven
        // connections are made before ERR_NET_ERROR.
        limit = 7;
        driver.setManagerInfo(Arrays.asList(server("A", seen), server("B", seen), server("C", seen)));
        assertEquals(ReadIDCardDriver.ERR_NET_ERROR, driver.readId(60000));
        // Two attempts on each server in turn.
        assertEquals(Arrays.asList("A", "A", "B", "B", "C", "C", "A"), seen);

        seen.clear();
        // C is given priority Integer.MAX_VALUE and never appears in seen, so the rotation runs
        // over A and B alone.
        driver.setManagerInfo(Arrays.asList(server("A", seen), server("B", seen),
                server("C", seen).priority(Integer.MAX_VALUE)));
        driver.readId(60000);
        assertEquals(Arrays.asList("A", "A", "B", "B", "A", "A", "B"), seen);

        // A list led by an unusable server gives way to the preferred servers.
        seen.clear();
        // A limit of 2 allows two attempts, and both go to P; the listed A and B get none.
        limit = 2;
        info.preferServer(server("P", seen));
        driver.setManagerInfo(Arrays.asList(server("A", seen).priority(Integer.MAX_VALUE), server("B", seen)));
        driver.readId(60000);
        assertEquals(Arrays.asList("P", "P"), seen);
    }

    @Test
    public void endsWithoutRetryOnNoServerNoCardOrARefusal() throws Exception {
        SamServer sam = new SamServer(0, KEY, "reader", "secret", "", null);
        sam.start();
        driver.openReader();
        driver.setManagerInfo(new ArrayList());
        assertEquals(ReadIDCardDriver.ERR_NET_NOSERVER, driver.readId(60000));
        driver.setManagerInfo(Arrays.asList(new ReaderServerInfo().host("127.0.0.1").port(sam.port())));
        reader.card = null;
        assertEquals(ReadIDCardDriver.ERR_READER_OPENID, driver.readId(60000));
        reader.card = model;
        // The server's refusal code comes back as it is.
        info.accessAccount("reader").accessPassword("wrong").authorise(true);
        assertEquals(1, driver.readId(60000));
        // asked stays 0 across all three reads, so none of these endings consults the retry
        // policy.
        assertEquals(0, asked);
        sam.close();
    }

    /**
     * The bodies of 0xF4 frames are encrypted with AesCipher under KEY, while other commands pass
     * through as they are. card is cleared first, so a rejected frame returns null.
     */
    IdentityCardZ returned(byte command, byte[] data) throws Exception {
        card = null;
        driver.idReturned(new Packet().setCommand(command)
                .setBody(command == (byte) 0xF4 ? new AesCipher().encrypt(data, HexUtil.parseHex(KEY)) : data));
        return card;
    }

    @Test
    public void takesTheCardFromTheServersResult() throws Exception {
        // The model answers 0xA5 only after 0xA4, so the challenge comes first. The read body then
        // asks for offset 0 and length 0xFFFF, which the model cuts down to all of its data.
        model.answer(new Packet().setCommand((byte) 0xA4).setBody(new byte[8]));
        byte[] stored = model.answer(new Packet().setCommand((byte) 0xA5).setBody(new byte[] { 0, 0, -1, -1 })).getBody();
        // The photo starts at 258, after the 256-byte text block and the 2-byte photo length.
        byte[] photo = Arrays.copyOfRange(stored, 258, stored.length);
        byte[] dn = new byte[16];
        dn[15] = (byte) 0xDD;
        // Header, text block, a gap byte, photo length and photo, 3 bytes, DN.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0, 0, (byte) 0x90 });
        out.write(stored, 0, 256);
        out.write(0);
        // Copying from 256 takes the photo length and the photo, so the stored data follows the
        // gap byte unchanged.
        out.write(stored, 256, stored.length - 256);
        out.write(new byte[] { 0, 0, 16 });
        out.write(dn);
        byte[] data = out.toByteArray();

        IdentityCardZ read = returned((byte) 0xF4, data);
        assertEquals("张三|男|汉族|1990年01月15日|2020.01.01-2040.01.01|110101199001150011", read.name.trim() + "|"
                + read.sex + "|" + read.ethnicity + "|" + read.birthPrim + "|" + read.periodPrim + "|" + read.cardNo);
        assertArrayEquals(Arrays.copyOf(stored, 256), read.originalBytes);
        assertArrayEquals(photo, read.avatar);
        assertEquals("000000000000000000000000000000DD", read.dn);
        // Unencrypted when not 0xF4 and not authorised; no DN when it is cut short.
        assertNull(returned((byte) 0xF2, Arrays.copyOf(data, data.length - 1)).dn);
        // 258 bytes end inside the text block, so no card is made at all.
        assertNull(returned((byte) 0xF4, Arrays.copyOf(data, 258)));
        // The header takes 3 bytes, the text 256 and the gap 1, so the photo length's low byte
        // sits at 260 and its high byte at 261. Setting the high byte to 1 adds 256 to the length.
        data[261] = 1;
        assertNull("photo longer than the data", returned((byte) 0xF4, data));

        info.accessAccount("china_mobile");
        JSONObject json = new JSONObject().put("name", "李四").put("address", "A").put("authority", "B")
                .put("birth", "19850203").put("cardNo", "C").put("ethnicity", "汉").put("period", "20150101-长期")
                .put("sex", "2").put("picture", Base64.getEncoder().encodeToString(photo)).put("dn", "D")
                .put("UUID", "U").put("nfcSignature", "S").put("timeTag", "T");
        read = returned((byte) 0xF4, json.toString().getBytes("UTF-8"));
        // sex 2 comes back as 女 and birth as 1985年02月03日. period 20150101-长期 splits into start
        // 20150101 and end 长期, while period itself reads 2015.01.01-长期.
        assertEquals("李四女1985年02月03日2015.01.01-长期20150101长期ABCDUST", read.name + read.sex + read.birth
                + read.period + read.periodStart + read.periodEnd + read.address + read.authority + read.cardNo
                + read.dn + read.UUID + read.nfcSignature + read.timeTag);
        // picture is sent as Base64 and comes back decoded as avatar.
        assertArrayEquals(photo, read.avatar);
        // A field missing: no card.
        assertNull(returned((byte) 0xF2, Arrays.copyOf(new JSONObject().put("name", "王五").toString().getBytes("UTF-8"), 1024)));
    }

    @Test
    public void readsTheReaderSerialAndName() throws Exception {
        assertEquals(0, driver.openReader());
        // The 10 serial bytes end a 16-byte block, in hex.
        assertEquals("000000000000" + "45303141334632423943", driver.readSN());
        // E, 01A, 3, F and 2B9C as decimals.
        assertEquals("SRE2631511164", driver.getReaderName());

        // This reader has no card and the serial XYZ. openReader still succeeds, but readSN gives
        // null and getReaderName gives an empty string.
        ShadowReaderUsbConnection.plugIn(new ReaderStandIn(null, "XYZ", "V1"), true);
        assertEquals(0, driver.openReader());
        assertNull(driver.readSN());
        assertEquals("", driver.getReaderName());
    }
}
