/*
 * Drives the module's read screens from start to finish against a SAM server started for each test
 * and a simulated reader that holds a card loaded from a properties file. The Bluetooth tests
 * register the reader at one address. They feed discovery broadcasts to the Bluetooth screen and
 * tap through pairing and reading. The OTG tests plug the reader into the USB shadow and pick a
 * vendor in the mode dialog. The failure tests change the reader's card, its socket or the server
 * between reads and wait for each error text. setUp must grant the permissions and enable the
 * adapter before any screen starts, and tearDown closes the server.
 */
package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.idcard.BluetoothReadView;
import com.jalnovia.cm10085.nfc.BluetoothActivity;
import com.jalnovia.cm10085.nfc.OtgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;

import standin.IdCardModel;
import standin.ReaderStandIn;
import standin.SamServer;
import standin.ShadowReaderUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class ReaderReadTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    SamServer sam;
    ReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. Tests read it back through sam.port() and
        // send it in the launch extras, with the same key Screens sends.
        sam = new SamServer(0, Screens.KEY, null, null, "", null);
        sam.start();
        reader = new ReaderStandIn(IdCardModel.load(new File("stubs/card/card.properties")), "E01A3F2B9C", "V2.1");
        // Without these grants and an enabled adapter, the Bluetooth screens could not scan or
        // connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        sam.close();
    }

    @Test
    public void findsPicksAndReadsThroughABluetoothReader() throws Exception {
        // The reader is registered before discovery, so the device announced below connects to it.
        reader.atBluetoothAddress(ADDRESS);
        SMRZInitActivity init = Screens.start(Screens.extras(sam.port()));
        Screens.tap(Screens.dialogView(), "蓝牙接入读头");
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class, Screens.confirmMode(init)).setup().get();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("IDReader");
        // One found device and then the end of discovery are sent, and the test waits for the
        // selection text the search view shows after them.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Screens.waitFor(() -> Screens.texts(screen.helper.getSearchView()).contains("请选择蓝牙设备"));
        assertEquals(1, screen.devices.size());

        // The device list is the search view's third child. Clicking position 0 picks the single
        // found device and moves to the waiting view, which names it.
        ListView list = (ListView) ((android.view.ViewGroup) screen.helper.getSearchView()).getChildAt(2);
        list.performItemClick(null, 0, 0);
        assertTrue(Screens.texts(screen.helper.getWaitingView()).contains("配对设备：IDReader"));
        Screens.tap(screen.helper.getWaitingView(), "开始读取身份证");
        Screens.readsTheCard(screen);
    }

    /**
     * A fresh RFCOMM socket to the reader, as each connection gets on a phone.
     */
    BluetoothSocket socket() throws Exception {
        // Clearing the shadow devices and registering the reader again gives getRemoteDevice a new
        // device, so each read in the failure test starts from its own socket.
        ShadowBluetoothDevice.reset();
        reader.atBluetoothAddress(ADDRESS);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Taps 重试 first when an earlier failure left it shown. Then it starts a read and runs the
     * looper until the expected text appears or waitFor times out.
     */
    static void read(final Activity screen, final String message) throws Exception {
        View root = screen.getWindow().getDecorView();
        if (Screens.find(root, "重试") != null) {
            Screens.tap(root, "重试");
        }
        Screens.tap(root, "开始读取身份证");
        Screens.waitFor(() -> Screens.texts(root).contains(message));
    }

    @Test
    public void bluetoothReadFailuresShowTheirTexts() throws Exception {
        SMRZInitActivity init = Screens.start(Screens.extras(sam.port()));
        // Here the screen gets the address directly, and no discovery takes place.
        Sdk.setDeviceAddress(ADDRESS);
        Screens.tap(Screens.dialogView(), "蓝牙接入读头");
        Activity screen = Robolectric.buildActivity(BluetoothActivity.class, Screens.confirmMode(init)).setup().get();

        // The socket is closed before the read, so the first read cannot connect and shows the
        // connection failure text.
        socket().close();
        read(screen, "蓝牙设备连接失败");
        // With no card on the reader, the read asks for the card, and the socket taken before it
        // must be disconnected afterwards.
        IdCardModel card = reader.card;
        reader.card = null;
        BluetoothSocket socket = socket();
        read(screen, "请将身份证放置在读取区域");
        assertFalse("closed after the read", socket.isConnected());
        // The card is restored and the server closed, so the third read gets as far as the server
        // and fails there.
        reader.card = card;
        socket();
        sam.close();
        read(screen, "连接服务器失败");
    }

    /**
     * Shared body of the two USB read tests. It plugs in the reader with true, picks OTG and the
     * vendor row tagged 10016 + vendor, confirms, and follows the read through to submission.
     */
    void readsThroughAUsbReader(int vendor) throws Exception {
        ShadowReaderUsbConnection.plugIn(reader, true);
        SMRZInitActivity init = Screens.start(Screens.extras(sam.port()));
        Screens.tap(Screens.dialogView(), "OTG接入读头");
        Screens.dialogView().findViewWithTag(10016 + vendor).performClick();
        OtgActivity screen = Robolectric.buildActivity(OtgActivity.class, Screens.confirmMode(init)).setup().get();
        Screens.tap(screen.getWindow().getDecorView(), "开始读取身份证");
        Screens.readsTheCard(screen);
    }

    @Test
    public void readsThroughAUsbReaderOnTheReaderPath() throws Exception {
        readsThroughAUsbReader(0);
    }

    @Test
    public void readsThroughAUsbReaderOnTheDriverPath() throws Exception {
        readsThroughAUsbReader(1);
    }

    /**
     * Picks OTG and the vendor in the mode dialog and opens the OTG screen.
     */
    Intent pick(int vendor) {
        SMRZInitActivity init = Screens.start(Screens.extras(sam.port()));
        Screens.tap(Screens.dialogView(), "OTG接入读头");
        Screens.dialogView().findViewWithTag(10016 + vendor).performClick();
        return Screens.confirmMode(init);
    }

    /**
     * Opens the OTG screen, checks which path the vendor chose, reads and waits for the message.
     */
    static void readShows(Intent intent, boolean driverPath, String message) throws Exception {
        OtgActivity screen = Robolectric.buildActivity(OtgActivity.class, intent).setup().get();
        // Reaches into the OTG screen's reader to see which client path was chosen. Vendor 0 gives
        // false here, and vendors 1 and 2 give true, as the tests below assert.
        assertEquals(driverPath, ((CardReader.OtgCardDriver) ((SMRZActivity) screen).cardReader.reader).client.useManager);
        final View page = screen.getWindow().getDecorView();
        Screens.tap(page, "开始读取身份证");
        Screens.waitFor(() -> Screens.texts(page).contains(message));
    }

    @Test
    public void asksForAUsbReaderWhenNoneIsPluggedOrPermitted() throws Exception {
        Intent intent = pick(0);
        readShows(intent, false, "请确认USB设备已经连接且授权");
        ShadowReaderUsbConnection.plugIn(reader, false);
        // The same intent from pick(0) is reopened after vendor 1 is stored, and the path
        // switches, so the stored vendor decides it. The first read ran with nothing plugged in,
        // and the second with plugIn's flag false.
        Sdk.setReaderVendor(1);
        readShows(intent, true, "请确认USB设备已经连接且授权");
    }

    @Test
    public void asksForTheCardWhenTheReaderHasNone() throws Exception {
        reader.card = null;
        ShadowReaderUsbConnection.plugIn(reader, true);
        readShows(pick(0), false, "请将身份证放置在读取区域");
    }

    @Test
    public void reportsAServerThatIsDown() throws Exception {
        ShadowReaderUsbConnection.plugIn(reader, true);
        // The server is closed before the screen starts, so the read fails at the server step.
        // Vendor 2 also takes the manager path.
        sam.close();
        readShows(pick(2), true, "连接服务器失败");
    }
}
