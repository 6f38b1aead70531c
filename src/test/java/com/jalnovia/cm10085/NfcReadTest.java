package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.jalnovia.cm10085.bean.IdCard;
import com.jalnovia.cm10085.nfc.NfcActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import standin.IdCardModel;
import standin.SamServer;
import standin.ShadowIdCardNfcB;

@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {
    SamServer sam;

    @Before
    public void setUp() throws Exception {
        sam = new SamServer(0, Screens.KEY, "reader", "secret", "", null);
        sam.start();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowIdCardNfcB.place(IdCardModel.load(new File("stubs/card/card.properties")));
    }

    @After
    public void tearDown() throws Exception {
        sam.close();
    }

    /**
     * Opens the NFC read screen through the mode dialog and presents the card.
     */
    ActivityController<NfcActivity> read(Intent extras, boolean nfcOn) {
        SMRZInitActivity init = Screens.start(extras);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcOn);
        ActivityController<NfcActivity> screen = Robolectric.buildActivity(NfcActivity.class, Screens.confirmMode(init)).setup();
        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_B }, new Bundle[] { new Bundle() }, 0);
        screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return screen;
    }

    static void waitForError(final Activity screen, final String message) throws Exception {
        Screens.waitFor(() -> Screens.texts(screen.getWindow().getDecorView()).contains(message));
    }

    @Test
    public void readsTheCardShowsItAndHandsItBack() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            final NfcActivity screen = read(Screens.extras(sam.port()).putExtra("account", "reader").putExtra("password", "secret"), true).get();
            Screens.readsTheCard(screen);
        } finally {
            System.setOut(out);
        }
        // the card's number (UCS-2 text) and DN stay out of the system log
        IdCard card = (IdCard) shadowOf(SMRZInitActivity.instance).getResultIntent().getSerializableExtra("idCard");
        assertFalse(printed.toString("UTF-8").contains(card.getCardNo().replaceAll("(.)", "$1\u0000")));
        assertFalse(printed.toString("UTF-8").contains(card.getDn()));
    }

    @Test
    public void serverDownShowsConnectFailure() throws Exception {
        sam.close();
        waitForError(read(Screens.extras(sam.port()), true).get(), "连接服务器失败");
    }

    @Test
    public void refusedAuthorisationShowsConnectFailure() throws Exception {
        waitForError(read(Screens.extras(sam.port()).putExtra("account", "reader").putExtra("password", "wrong"), true).get(),
                "连接服务器失败");
    }

    @Test
    public void cardTakenAwayMidReadAsksToPlaceIt() throws Exception {
        IdCardModel card = IdCardModel.load(new File("stubs/card/card.properties"));
        card.readsBeforeRemoval = 1;
        ShadowIdCardNfcB.place(card);
        // the read fails, and the next attempt cannot open the card
        waitForError(read(Screens.extras(sam.port()).putExtra("account", "reader").putExtra("password", "secret"), true).get(),
                "请将身份证放置在读取区域");
    }

    @Test
    public void cardGoneBeforeTheReadAsksToRetry() throws Exception {
        ShadowIdCardNfcB.place(null);
        waitForError(read(Screens.extras(sam.port()), true).get(), "读取失败，请重试");
    }

    @Test
    public void nfcOffOffersTheNfcSettings() throws Exception {
        NfcActivity screen = read(Screens.extras(sam.port()), false).get();
        Screens.tap(screen.getWindow().getDecorView(), "去开启NFC");
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
