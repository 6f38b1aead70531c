package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.jalnovia.cm10085.nfc.OtgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.IdCardModel;
import standin.ReaderStandIn;
import standin.SamServer;
import standin.ShadowReaderUsbConnection;

/**
 * OTG read failures as the user sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtgReadTest {
    SamServer sam;
    ReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        sam = new SamServer(0, Screens.KEY, null, null, "", null);
        sam.start();
        reader = new ReaderStandIn(IdCardModel.load(new File("stubs/card/card.properties")), "E01A3F2B9C", "V2.1");
    }

    @After
    public void tearDown() throws Exception {
        sam.close();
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
        sam.close();
        readShows(pick(2), true, "连接服务器失败");
    }
}
