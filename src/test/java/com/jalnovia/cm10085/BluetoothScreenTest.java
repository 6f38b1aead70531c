/*
 * Robolectric tests of the Bluetooth reader screen. Each test opens the screen through the init
 * screen's mode dialog, feeds it Bluetooth broadcasts, and checks the device list, the search
 * state, the saved reader and the views shown. Broadcasts are sent through the activity and the
 * main looper is idled, so receivers run before each assertion. setUp grants the Bluetooth
 * permissions and turns the shadow adapter on.
 */
package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.idcard.BluetoothReadView;
import app.idcard.ReadBaseView;
import com.jalnovia.cm10085.nfc.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScreenTest {
    /**
     * Under Robolectric this default adapter is shadowed, so tests can switch it on or off and
     * read whether discovery is running.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
    }

    // No read happens here, so no SAM server.
    static BluetoothActivity open() {
        SMRZInitActivity init = Screens.start(Screens.extras(9));
        Screens.tap(Screens.dialogView(), "蓝牙接入读头");
        // setup drives the activity through create, start and resume before the test inspects it.
        return Robolectric.buildActivity(BluetoothActivity.class, Screens.confirmMode(init)).setup().get();
    }

    static void send(BluetoothActivity screen, Intent broadcast) {
        screen.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast and any messages it posts, so the caller
        // can assert straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void found(BluetoothActivity screen, String name, String address) {
        // A shadow device with a set name, so the list can show name(address).
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        send(screen, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void discoveryListsEachReaderOncePicksOneAndSearchesAgain() {
        BluetoothActivity screen = open();
        assertTrue(adapter.isDiscovering());
        found(screen, "IDReader", "00:11:22:33:44:55");
        found(screen, "Other", "66:77:88:99:AA:BB");
        // The same reader is reported again; the count of 2 below shows that the list keeps one
        // entry per reader.
        found(screen, "IDReader", "00:11:22:33:44:55");
        send(screen, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        View search = screen.helper.getSearchView();
        // The device list is taken as the third child of the search view.
        ListView list = (ListView) ((ViewGroup) search).getChildAt(2);
        assertEquals(2, list.getCount());
        assertEquals("Other(66:77:88:99:AA:BB)", list.getAdapter().getItem(1));
        assertTrue(Screens.texts(search).containsAll(Arrays.asList("请选择蓝牙设备", "重搜")));
        assertEquals(View.GONE, search.findViewById(BluetoothReadView.searchIconId).getVisibility());

        // Picking entry 1 saves its address under lastBTMac and moves to the waiting view with the
        // reader's name.
        list.performItemClick(null, 1, 1);
        assertEquals("66:77:88:99:AA:BB", Sdk.getString("lastBTMac", ""));
        assertTrue(Screens.texts(screen.helper.getWaitingView()).contains("配对设备：Other"));

        Screens.find(screen.helper.getWaitingView(), "重搜蓝牙设备").performClick();
        // the list hears of the cleared search at once, before its next layout
        assertEquals(0, list.getCount());
        assertTrue(adapter.isDiscovering());

        // The next start uses the saved reader: no search.
        adapter.cancelDiscovery();
        // Discovery was stopped just before, so a false isDiscovering below can only mean this
        // screen did not start one.
        BluetoothActivity next = open();
        assertFalse(adapter.isDiscovering());
        assertTrue(Screens.texts(next.helper.getWaitingView()).contains("配对设备：Other"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndOnSearchesAgain() {
        BluetoothActivity screen = open();
        found(screen, "IDReader", "00:11:22:33:44:55");
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same intent is reused, and putExtra replaces EXTRA_STATE each time.
        send(screen, stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(adapter.isDiscovering());
        Screens.tap(screen.getWindow().getDecorView(), "去开启蓝牙");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());

        send(screen, stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning Bluetooth on restarts discovery and drops the reader found earlier.
        assertTrue(adapter.isDiscovering() && screen.devices.isEmpty());
        assertTrue(screen.helper.getSearchView().isShown());
        // The 重试 it sets goes back to the waiting view.
        screen.helper.getErrorView().findViewById(ReadBaseView.retryButtonId).performClick();
        assertTrue(screen.helper.getWaitingView().isShown());
    }

    @Test
    public void noBluetoothOffersOnlyToClose() {
        // Makes the shadow adapter report no Bluetooth support before the screen opens.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothActivity screen = open();
        assertTrue(Screens.texts(screen.getWindow().getDecorView()).contains("手机没有内置蓝牙功能"));
        Screens.tap(screen.getWindow().getDecorView(), "确定");
        // Confirming the notice finishes the activity.
        assertTrue(screen.isFinishing());
    }
}
