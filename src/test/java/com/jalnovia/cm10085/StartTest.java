/*
 * Checks how the module starts: the read mode dialog the init screen shows, what confirming or
 * cancelling it does, and how the NFC read screen's title bar controls behave. The mode and vendor
 * live in the cm10085 shared preferences under readMode and readerVendor. store writes them before
 * start, so the dialog's preselection can be checked, and a confirmed choice is written back and
 * read through Sdk. nfcScreen turns NFC on in the shadows before starting, then opens the NFC
 * screen with the extras Sdk kept from the start.
 */
package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import app.ui.realname.TitleBar;
import com.jalnovia.cm10085.nfc.BluetoothActivity;
import com.jalnovia.cm10085.nfc.NfcActivity;
import com.jalnovia.cm10085.nfc.OtgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void store(int mode, int vendor) {
        // commit writes synchronously, so the values are in place when start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("cm10085", Context.MODE_PRIVATE).edit()
                .putInt("readMode", mode).putInt("readerVendor", vendor).commit();
    }

    static SMRZInitActivity start() {
        // Only host, port and appKey are given, because these tests never reach a server.
        return Robolectric.buildActivity(SMRZInitActivity.class,
                new Intent().putExtra("host", "127.0.0.1").putExtra("port", "7000").putExtra("appKey", "app1")).setup().get();
    }

    /**
     * The NFC read screen over the started module, on a phone whose NFC is on.
     */
    static NfcActivity nfcScreen() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        start();
        // The read screen is built with the extras Sdk kept from the start.
        return Robolectric.buildActivity(NfcActivity.class, new Intent().putExtras(Sdk.extras)).setup().get();
    }

    @Test
    public void startShowsTheReadModeDialog() {
        // Mode 2 preselects the OTG row. The NFC row, tagged 10011, stays unselected, and the view
        // tagged 10015 is shown with OTG.
        store(2, 0);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = Screens.texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("选择读取身份证方式", "手机内置NFC", "蓝牙接入读头", "OTG接入读头")));
        assertTrue(Screens.find(Screens.dialogView(), "OTG接入读头").isSelected());
        assertFalse(Screens.dialogView().findViewWithTag(10011).isSelected());
        assertTrue(Screens.dialogView().findViewWithTag(10015).isShown());
    }

    @Test
    public void confirmingBluetoothAndXintongOpensTheBluetoothScreenAndIsPreselectedAfterRestart() {
        SMRZInitActivity init = start();
        View row = Screens.dialogView().findViewWithTag(10012);
        // Selecting the Bluetooth row (10012) shows its vendor option 10014. Tapping 10017 is
        // stored as vendor 1 once 确定 is tapped.
        row.performClick();
        assertTrue(row.findViewWithTag(10014).isShown());
        row.findViewWithTag(10017).performClick();
        Screens.tap(Screens.dialogView(), "确定");

        Intent started = shadowOf(init).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("host"));
        assertEquals("app1", started.getStringExtra("appKey"));
        // Bluetooth is stored as mode 1, and NFC as 0, as the next test shows.
        assertEquals(1, Sdk.getReadMode());
        assertEquals(1, Sdk.getReaderVendor());

        // A second start reads the stored mode and vendor back into the dialog's selection.
        start();
        row = Screens.dialogView().findViewWithTag(10012);
        assertTrue(row.isSelected());
        assertTrue(row.findViewWithTag(10017).isSelected());
        assertFalse(row.findViewWithTag(10016).isSelected());
    }

    @Test
    public void confirmingNfcOpensTheNfcScreenAndKeepsTheStoredVendor() {
        // Choosing NFC changes only the mode; the stored vendor 1 stays.
        store(1, 1);
        SMRZInitActivity init = start();
        Screens.dialogView().findViewWithTag(10011).performClick();
        assertEquals(NfcActivity.class.getName(), Screens.confirmMode(init).getComponent().getClassName());
        assertEquals(0, Sdk.getReadMode());
        assertEquals(1, Sdk.getReaderVendor());
    }

    @Test
    public void cancelClosesTheModule() {
        SMRZInitActivity init = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel both dismisses the dialog and finishes the init screen.
        Screens.tap(Screens.dialogView(), "取消");
        assertFalse(dialog.isShowing());
        assertTrue(init.isFinishing());
    }

    @Test
    public void switchingFromNfcToOtgReplacesTheReadScreen() {
        NfcActivity nfc = nfcScreen();
        List<String> shown = Screens.texts(nfc.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("读取身份证", "手机NFC读取")));

        // Switching reopens the mode dialog. Confirming OTG starts the OTG screen and finishes the
        // NFC screen, so they are not stacked.
        Screens.tap(nfc.getWindow().getDecorView(), "切换读取方式");
        Screens.tap(Screens.dialogView(), "OTG接入读头");
        Screens.tap(Screens.dialogView(), "确定");

        Intent started = shadowOf(nfc).getNextStartedActivity();
        assertEquals(OtgActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(nfc.isFinishing());
        Activity otg = Robolectric.buildActivity(OtgActivity.class, started).setup().get();
        assertTrue(Screens.texts(otg.getWindow().getDecorView()).contains("OTG连接读头"));
    }

    @Test
    public void readingTipsShowTheNfcTipsUntilClosed() {
        NfcActivity nfc = nfcScreen();
        Screens.tap(nfc.getWindow().getDecorView(), "读取窍门");
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(tips).getMessage().toString().contains("NFC感应区域"));
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal the button posted, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tips.isShowing());
    }

    @Test
    public void backClosesTheReadScreenAndTheModule() {
        NfcActivity nfc = nfcScreen();
        TitleBar bar = (TitleBar) nfc.findViewById(((SMRZActivity) nfc).readPage.titleId);
        // The back control: the bar's first shown child that takes clicks.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).isShown() && bar.getChildAt(i).hasOnClickListeners()) {
                bar.getChildAt(i).performClick();
                break;
            }
        }
        // Back finishes the read screen and the init screen, and clears Sdk.running.
        assertTrue(nfc.isFinishing());
        assertTrue(SMRZInitActivity.instance.isFinishing());
        assertFalse(Sdk.running);
    }
}
