package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.realname.NoticeDetailView;
import app.ui.realname.NoticeItemView;
import app.ui.realname.NoticeListPage;
import app.ui.realname.NoticeView;
import com.jalnovia.cm10085.nfc.OtgActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    NoticeServer server;

    @After
    public void stopServer() {
        // The check covers a test that fails before it has started its server.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the module with the calling app's extras; the read screens use the same ones. */
    static Intent start(String noticeUrl) {
        // Only noticeUrl leads to a server in these tests; appKey, username and channelId matter
        // because they come back in the click report checked later.
        Intent intent = new Intent().putExtra("noticeUrl", noticeUrl).putExtra("appKey", "app-7")
                .putExtra("username", "13800000000").putExtra("channelId", "ch-2").putExtra("host", "127.0.0.1")
                .putExtra("port", "1").putExtra("key", Screens.KEY);
        Robolectric.buildActivity(SMRZInitActivity.class, intent).setup();
        Sdk.setReadMode(2);
        return intent;
    }

    /** Builds a screen and runs the main looper once its notice load has posted its result. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // A completed load is detected by identity: the load replaces Sdk.notices with a new list
        // object, so even an empty result or a failed fetch counts as loaded, while no replacement
        // within 5 seconds fails the assertion.
        List<JSONObject> before = Sdk.notices;
        T activity = Robolectric.buildActivity(screen, new Intent(intent)).setup().get();
        long end = System.currentTimeMillis() + 5000;
        while (Sdk.notices == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotSame("notices not loaded", before, Sdk.notices);
        // The result is posted right after the list is set, unless setup already ran it
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to 200 ms for the posted result to reach the main looper; if setup already ran
        // it, the looper stays idle and the loop simply times out.
        for (int i = 0; i < 20 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        // Running one second of simulated looper time delivers the posted result, so the screen
        // shows its notices before the caller asserts.
        main.idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Opens the notice list from the read page's message icon. */
    static NoticeActivity openList(SMRZActivity screen) throws InterruptedException {
        // Robolectric records the started intent instead of launching it, so the notice screen is
        // read back and built by hand.
        screen.readPage.msgIcon.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());
        return open(NoticeActivity.class, opened);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheNoticesAndARowOpensItsDetail() throws Exception {
        server = new NoticeServer(0, new File("stubs/notices.json")).start();
        NoticeActivity activity = openList(open(OtgActivity.class, start(server.url())));
        ListView list = (ListView) activity.findViewById(NoticeListPage.listId);
        // populateItems makes the ListView create its row views; without it getChildAt has nothing
        // to return.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("读卡服务升级", text(list.getChildAt(0), NoticeItemView.titleId));
        assertEquals("支持森锐OTG读头", text(list.getChildAt(1), NoticeItemView.subtitleId));
        assertEquals(View.GONE, activity.findViewById(NoticeListPage.emptyLayoutId).getVisibility());

        // The second row opens its detail on the same activity, which is why the detail views are
        // found in that activity's decor view.
        shadowOf(list).performItemClick(1);
        assertEquals("OTG读头新增森锐", text(activity.getWindow().getDecorView(), NoticeDetailView.titleId));
        assertEquals("2024-06-01 10:30", text(activity.getWindow().getDecorView(), NoticeDetailView.dateId));
        assertEquals("OTG接入读头现已支持森锐读头，请在读取方式中选择。",
                text(activity.getWindow().getDecorView(), NoticeDetailView.contentId));
        // the footer image has its place below the scrolling text
        shadowOf(Looper.getMainLooper()).idle();
        View footer = activity.findViewById(NoticeDetailView.footerImageId);
        assertTrue(footer.getBottom() <= ((View) footer.getParent()).getHeight());
        // Opening the second notice marks it read, while n1, never opened, stays the first unread
        // notice.
        assertTrue(Sdk.isNoticeRead(Sdk.notices.get(1)));
        assertEquals("n1", Sdk.firstUnreadNotice().optString("activityID"));
    }

    @Test
    public void tappingTheBannerReportsOpensAndHidesTheNotice() throws Exception {
        server = new NoticeServer(0, new File("stubs/notices.json")).start();
        Intent intent = start(server.url());
        SMRZActivity screen = open(OtgActivity.class, intent);
        // The banner holds the first unread notice, n1, as the title and the later click report
        // both show.
        NoticeView banner = screen.readPage.getHomeNoticeLayout();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("读卡服务升级", text(banner, NoticeView.titleId));

        banner.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
        // The click report arrives asynchronously, so the test polls up to 5 seconds for the
        // server to record it.
        for (int i = 0; i < 500 && server.clicks.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Map<String, String> click = new LinkedHashMap<String, String>();
        click.put("activityID", "n1");
        click.put("appKey", "app-7");
        click.put("username", "13800000000");
        click.put("channelId", "ch-2");
        // Exactly one report is expected, holding the notice id and the three caller extras from
        // start; List.of equality compares each map by content.
        assertEquals(List.of(click), server.clicks);

        // The notice screen is started through the application, so its intent is taken from the
        // application's shadow rather than the read screen's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());
        NoticeActivity notice = open(NoticeActivity.class, opened);
        assertEquals("读卡服务升级", text(notice.getWindow().getDecorView(), NoticeDetailView.titleId));

        // The read notice is not offered again: the next read screen shows the other one
        SMRZActivity next = open(OtgActivity.class, intent);
        assertEquals("OTG读头新增森锐", text(next.readPage.getHomeNoticeLayout(), NoticeView.titleId));
    }

    @Test
    public void closingTheBannerHidesItAndReportsNoClick() throws Exception {
        server = new NoticeServer(0, new File("stubs/notices.json")).start();
        SMRZActivity screen = open(OtgActivity.class, start(server.url()));
        NoticeView banner = screen.readPage.getHomeNoticeLayout();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The close button, unlike a tap on the banner, hides it without marking the notice read
        // or reporting a click.
        banner.findViewById(NoticeView.closeId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(Sdk.isNoticeRead(Sdk.notices.get(0)));
        // A fixed 300 ms wait gives any stray report time to arrive before the empty check.
        Thread.sleep(300);
        assertTrue(server.clicks.isEmpty());
    }

    @Test
    public void withoutNoticesNoBannerAndThePlaceholder() throws Exception {
        File empty = folder.newFile("empty.json");
        Files.write(empty.toPath(), "[]".getBytes("UTF-8"));
        server = new NoticeServer(0, empty).start();
        // Three sources must all end with no banner and the placeholder shown: an empty array, a
        // loopback port with nothing behind it, and no URL at all. The URL is the assertion
        // message, so a failure names its case.
        for (String url : new String[] {server.url(), "http://127.0.0.1:1/notices", null}) {
            Intent intent = start(url);
            SMRZActivity screen = open(OtgActivity.class, intent);
            assertEquals(url, View.GONE, screen.readPage.getHomeNoticeLayout().getVisibility());
            NoticeActivity list = openList(screen);
            assertEquals(url, View.VISIBLE, list.findViewById(NoticeListPage.emptyLayoutId).getVisibility());
        }
    }
}
