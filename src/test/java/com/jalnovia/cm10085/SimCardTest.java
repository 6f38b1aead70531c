/*
 * Exercises SIM access through the Bluetooth reader classes and the card writer. The simulated
 * reader at a fixed address carries no ID card, and it gains a SIM only when a test sets
 * reader.sim. This lets the tests see the failure texts before and after a card is present. The
 * writer tests either go through BtCardReader or talk to the SIM model directly through small
 * CardChannel wrappers. faulty swaps in a refusal or throws, so the tests can reach the writer's
 * failure results. smsParameters builds the record that the write scripts put into the SMS
 * parameters file.
 */
package com.jalnovia.cm10085;

import static com.jalnovia.cm10085.Screens.refusal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.renletro.card.CardChannel;
import com.renletro.card.CardWriter;
import com.renletro.card.HexUtil;
import com.renletro.reader.BtCardReader;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.zip.CRC32;

import standin.ReaderStandIn;
import standin.SimCardModel;

@RunWith(RobolectricTestRunner.class)
public class SimCardTest {
    static final String ADDRESS = "00:11:22:33:44:66";
    static final String ICCID = "89860012345678901234";
    static final String IMSI = "460001234567890";
    static final String NOT_CONNECTED = "阅读器未连接，请先连接阅读器再执行cardPowerOn";
    static final byte[] SELECT_MF = HexUtil.hexToBytes("A0A40000023F00");
    ReaderStandIn reader;
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh SIM model and writes
     * never carry over.
     */
    SimCardModel sim = new SimCardModel(ICCID);

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new ReaderStandIn(null, "E01A3F2B9C", "V2.1").atBluetoothAddress(ADDRESS);
    }

    /**
     * The writer talks to the model directly, with no reader in between, so these tests need no
     * Bluetooth.
     */
    static CardChannel channel(final SimCardModel card) {
        return new CardChannel() {
            public byte[] transmitCard(byte[] apdu) {
                return card.transmit(apdu);
            }

            public void cardPowerOff() {
                card.powerOff();
            }
        };
    }

    /**
     * The card answers 9402 to the refused command; from the command that takes it away on, the
     * reader throws.
     */
    static CardChannel faulty(final SimCardModel card, final String refused, final String takenAwayAt) {
        return new CardChannel() {
            // Once set, away stays true, so every later command also throws.
            boolean away;

            public byte[] transmitCard(byte[] apdu) {
                String command = HexUtil.bytesToHex(apdu, apdu.length);
                // A hex command never starts with "-", so tests pass "-" to keep the card in
                // place, and they pass "" as refused so that no non-empty command is refused.
                away |= command.startsWith(takenAwayAt);
                if (away) {
                    throw new IllegalStateException("card taken away");
                }
                return command.equals(refused) ? HexUtil.hexToBytes("9402") : card.transmit(apdu);
            }

            public void cardPowerOff() {
                card.powerOff();
            }
        };
    }

    /** An SMS parameters record (6F42, 40 bytes) holding the service centre number. */
    static String smsParameters(String number) {
        // A leading 801986 and a trailing F are added, and then each pair of digits is swapped.
        // For 13800100500, the digits 80198613800100500F become 0891683108100005F0. The number
        // must have an odd length; an even one leaves an odd count, and charAt(i + 1) runs past
        // the end.
        String digits = "801986" + number + "F", swapped = "";
        for (int i = 0; i < digits.length(); i += 2) {
            swapped += digits.charAt(i + 1) + "" + digits.charAt(i);
        }
        return "FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + swapped + "FFFFFFFFFFFF";
    }

    @Test
    public void bluetoothReaderRunsSimCallsAndRefuses() throws Exception {
        BtCardReader bt = new BtCardReader("", null, null, null, new ManagerInfo().key(Screens.KEY));
        // Before connectDevice, power-on is refused with the not-connected message.
        assertEquals(NOT_CONNECTED, refusal(bt::simPowerOn));
        assertEquals(0, bt.connectDevice(ADDRESS));
        // The reported number comes from the serial given to the reader model in setUp.
        assertEquals("00000000000045303141334632423943", bt.readCardNumber());
        // Connected but with no SIM, power-on fails. Once the SIM is inserted, a transmit still
        // fails until power-on.
        assertEquals("SIM卡上电失败", refusal(bt::simPowerOn));
        reader.sim = sim;
        assertEquals("TransmitCard失败", refusal(() -> bt.transmitCard(SELECT_MF)));
        assertArrayEquals(SimCardModel.ATR, bt.simPowerOn());
        // Only the first two reply bytes are compared.
        assertEquals("9F16", HexUtil.bytesToHex(bt.transmitCard(SELECT_MF), 2));
        bt.simPowerOff();
        // After power-off, transmits are refused again.
        assertEquals("TransmitCard失败", refusal(() -> bt.transmitCard(SELECT_MF)));
    }

    @Test
    public void driverReadsReaderInfoAndRunsSimCalls() throws Exception {
        ReadIDCardDriver driver = new ReadIDCardDriver(null, null, null, new ManagerInfo().key(Screens.KEY),
                new ReaderDevice());
        assertEquals(NOT_CONNECTED, refusal(driver::cardPowerOn));
        // The driver follows the same order as the Bluetooth reader: refused before opening, then
        // reader details, then SIM power and transmit.
        assertEquals(0, driver.openReader(ADDRESS));
        assertEquals("00000000000045303141334632423943", driver.readSN());
        // "E" + 0x01A + "3" + 0xF + 0x2B9C in five digits
        assertEquals("SRE2631511164", driver.getReaderName());
        assertEquals("V2.1", driver.readHardwareVersion());
        assertEquals("SIM卡上电失败", refusal(driver::cardPowerOn));
        reader.sim = sim;
        assertEquals("TransmitCard失败", refusal(() -> driver.transmitCard(SELECT_MF)));
        assertArrayEquals(SimCardModel.ATR, driver.cardPowerOn());
        assertEquals("9F16", HexUtil.bytesToHex(driver.transmitCard(SELECT_MF), 2));
        driver.cardPowerOff();
        assertEquals("TransmitCard失败", refusal(() -> driver.transmitCard(SELECT_MF)));
    }

    @Test
    public void writesABlankCardThroughTheBluetoothReader() throws Exception {
        reader.sim = sim;
        final BtCardReader bt = new BtCardReader("", null, null, null, new ManagerInfo().key(Screens.KEY));
        bt.connectDevice(ADDRESS);
        // Power-on must come before the writer's first command. The wrapper turns a transmit
        // IOException into a null reply and ignores errors on power-off.
        bt.simPowerOn();
        // As the README wraps it.
        CardWriter writer = new CardWriter(new CardChannel() {
            public byte[] transmitCard(byte[] apdu) {
                try {
                    return bt.transmitCard(apdu);
                } catch (IOException e) {
                    return null;
                }
            }

            public void cardPowerOff() {
                try {
                    bt.simPowerOff();
                } catch (IOException e) {
                }
            }
        });
        // Results are strings: "0" means blank here, and "-1" after the write.
        assertEquals("0", writer.checkBlank());
        // Each step is "!" followed by the hex command, S, an empty field and the expected status.
        // The last step writes the smsParameters record into the file selected just before it.
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428"
                + smsParameters("13800100500") + ",S,,9000";
        // The ICCID passed in is the one read from the card, so the writer's check for a changed
        // card passes.
        assertEquals("0", writer.writeCard(script, writer.readIccid(), IMSI, "13912345678"));
        assertEquals(ICCID, writer.readIccid());
        assertEquals(IMSI, writer.readImsi());
        assertEquals("13800100500", writer.readServiceCenter());
        assertEquals("-1", writer.checkBlank());
        assertEquals("13912345678", writer.readPhoneNumber());
        assertEquals("TransmitCard失败", refusal(() -> bt.transmitCard(SELECT_MF)));
    }

    @Test
    public void writeCardStopsOnAnotherCardOrABadScript() {
        CardWriter writer = new CardWriter(channel(sim));
        String other = "89860099999999999999";
        // An ICCID different from the card's stops the write with -2 before any script runs.
        // Failure results are the ICCID, the code and the message joined by ||.
        assertEquals(other + "||-2||白卡已更换,请重新读卡", writer.writeCard("", other, IMSI, "13912345678"));
        // A step with three fields fails the parse with the character error, and an empty S field
        // fails it with the command error.
        assertEquals(ICCID + "||-1||写卡脚本格式解析返回字符错误！",
                writer.writeCard("!A0A40000023F00,S,9FXX", ICCID, IMSI, "13912345678"));
        assertEquals(ICCID + "||-1||写卡脚本格式解析脚本命令错误！",
                writer.writeCard("!A0A40000023F00,,9FXX", ICCID, IMSI, "13912345678"));
        // A select that the model refuses stops the write there, with the card's status word as
        // the code.
        assertEquals(ICCID + "||9404||执行脚本指令[A0A40000027F99]错误出错",
                writer.writeCard("!A0A40000027F99,S,,9FXX", ICCID, IMSI, "13912345678"));
        // None of the failed writes touched the card, so it is still blank.
        assertEquals("0", writer.checkBlank());
        // Without the SMS parameters record as its last command, the write stops after the IMSI.
        assertEquals(ICCID + "||-2||短信中心号码写入失败",
                writer.writeCard("!A0A40000023F00,S,,9FXX", ICCID, IMSI, "13912345678"));
        // The write stopped at the service centre, but the IMSI had already been written.
        assertEquals(IMSI, writer.readImsi());
    }

    @Test
    public void aCardTakenAwayOrARefusedReadGivesFailureResults() {
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428"
                + smsParameters("13800100500") + ",S,,9000";
        // The card is taken away from the first command starting A0F4, so the IMSI step fails with
        // a null code.
        assertEquals(ICCID + "||null||加入IMIS失败",
                new CardWriter(faulty(sim, "", "A0F4")).writeCard(script, ICCID, IMSI, "13912345678"));
        // Refusing one read of the number record gives the refused 9402 as the write's code.
        // Refused reads also make the read methods return "-1".
        CardWriter numberRefused = new CardWriter(faulty(sim, "A0B201041C", "-"));
        assertEquals(ICCID + "||9402||电话号码校验失败", numberRefused.writeCard(script, ICCID, IMSI, "13912345678"));
        assertEquals("-1", numberRefused.readPhoneNumber());
        assertEquals("-1", new CardWriter(faulty(sim, "A0B2010428", "-")).readServiceCenter());
        assertEquals("-1", new CardWriter(faulty(sim, "A0B0000009", "-")).readImsi());
    }

    @Test
    public void writesTheServiceCentreAndCardData() {
        CardWriter writer = new CardWriter(channel(sim));
        // A number two digits short after +86 is refused with -1. The full number succeeds with 1
        // and reads back without its +86.
        assertEquals(-1, writer.writeNumber("+86138001005", null));
        assertEquals(1, writer.writeNumber("+8613800100500", null));
        assertEquals("13800100500", writer.readServiceCenter());

        String data = "";
        // Repeats the 16-character pattern until there are at least 230 characters, then cuts to
        // exactly 230.
        while (data.length() < 230) {
            data += "0123456789ABCDEF";
        }
        data = data.substring(0, 230);
        CRC32 crc = new CRC32();
        // The expected result is "30" followed by the CRC-32 of a fixed prefix plus the data,
        // written as 8 lowercase hex digits with leading zeros kept.
        crc.update(HexUtil.hexToBytes("D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123" + data));
        assertEquals("30" + String.format("%08x", crc.getValue()), writer.writeCardData(data));
    }
}
