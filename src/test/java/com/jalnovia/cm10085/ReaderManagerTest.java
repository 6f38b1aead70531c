package com.jalnovia.cm10085;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import com.renletro.filelog.FileLogger;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.IdCardListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderDevice;
import com.renletro.reader.ReaderLog;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ReaderManagerService;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ReaderStateAdapter;
import com.renletro.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.IdCardModel;
import standin.ReaderStandIn;
import standin.SamServer;
import standin.ShadowReaderUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {
    /**
     * Priority given to a server that cannot be reached; reachable servers get a measured value
     * below it and sort ahead.
     */
    static final int UNUSABLE = Integer.MAX_VALUE;
    final List<SamServer> running = new ArrayList<SamServer>();
    /**
     * Computed once per test instance in the loggers' yyyyMMdd form, it names today's log files.
     */
    final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    SamServer sam;
    File uploads;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
        ReaderManagerService.context = RuntimeEnvironment.getApplication();
        uploads = new File(RuntimeEnvironment.getApplication().getCacheDir(), "uploads");
        sam = start(new SamServer(0, Screens.KEY, null, null, "", null));
    }

    @After
    public void tearDown() throws Exception {
        for (SamServer server : running) {
            server.close();
        }
        newProcess();
    }

    SamServer start(SamServer server) {
        running.add(server);
        server.start();
        return server;
    }

    /**
     * Starts the reader-manager stand-in offering these servers and points the manager at it.
     */
    void manager(String servers) throws Exception {
        int port = start(new SamServer(0, Screens.KEY, "mgr", "pw", servers, uploads)).port();
        ReaderManager.getManager().intManagerHost("127.0.0.1", port).intManagerAccess("mgr", "pw");
    }

    static int closedPort() throws Exception {
        // Binding port 0 and closing it at once yields a port with no listener, used as an
        // unreachable address.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A closed stand-in may still take one connection while its accept thread winds down.
     */
    static boolean refuses(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The manager service is process-wide: drop it (and stop its check thread) as a new process would.
     */
    static void newProcess() throws Exception {
        Field field = ReaderManagerService.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        if (old != null) {
            Field stopped = ReaderManagerService.class.getDeclaredField("stopped");
            stopped.setAccessible(true);
            stopped.set(old, true);
        }
        // With the field null, the next getManager builds a new instance, and that is how tests
        // see what a fresh process reads back.
        field.set(null, null);
    }

    static List<ReaderServerInfo> servers() {
        return ReaderManagerService.getManager().servers();
    }

    @Test
    public void listsServersByMeasuredDelayAndANewProcessReadsThemBack() throws Exception {
        int closed = closedPort();
        // The unreachable server is listed first, so the resulting order proves sorting by
        // measured delay rather than the given order.
        manager("127.0.0.1:" + closed + ",127.0.0.1:" + sam.port());
        assertEquals(ReaderManager.REP_SUCCESS_SERVICE, ReaderManager.getManager().getService());
        List<ReaderServerInfo> listed = servers();
        assertEquals("[127.0.0.1:" + sam.port() + ", 127.0.0.1:" + closed + "]", listed.toString());
        assertTrue(listed.get(0).priority() >= 0 && listed.get(0).priority() < UNUSABLE);
        assertEquals(UNUSABLE, listed.get(1).priority());

        // A new instance must return the same list, order and priorities without another
        // getService, so the measured order outlives the instance.
        newProcess();
        assertEquals(listed, servers());
        assertEquals(listed.get(0).priority(), servers().get(0).priority());
        assertEquals(UNUSABLE, servers().get(1).priority());
    }

    @Test
    public void reportsRefusedLoginNoServiceAndUnreachableManager() throws Exception {
        manager("127.0.0.1:" + sam.port());
        ReaderManager.getManager().intManagerAccess("mgr", "wrong");
        assertEquals(ReaderManager.REP_VALIDATION_FAILURE, ReaderManager.getManager().getService());
        manager("");
        assertEquals(ReaderManager.REP_NO_AVAILABLE_SERVICE, ReaderManager.getManager().getService());
        ReaderManager.getManager().intManagerHost("127.0.0.1", closedPort());
        assertEquals(ReaderManager.REP_CONNECT_FAILURE, ReaderManager.getManager().getService());
        assertTrue(servers().isEmpty());
    }

    @Test
    public void uploadsADaysLogFile() throws Exception {
        manager("");
        // Reader logs live under ReaderLog's storage directory, one file per day named by
        // yyyyMMdd; this file is written by hand to stand for a past day.
        File logs = new File(ReaderLog.getStorageDir(), "sunrise/btreader/logs");
        logs.mkdirs();
        byte[] log = "reader,Pixel,09:15:02.113,打开身份证: 成功\r\nreader,Pixel,09:15:02.410,身份证识别成功\r\n".getBytes("UTF-8");
        Files.write(new File(logs, "btreader_log-20240102.txt").toPath(), log);

        assertEquals(ReaderManager.REP_UPLOAD_SUCESS, ReaderManager.getManager().upload("20240102"));
        assertArrayEquals(log, Files.readAllBytes(new File(uploads, "btreader_log-20240102.txt").toPath()));
        // A date with no file gets its own code even though the manager is reachable.
        assertEquals(ReaderManager.REP_UPLOAD_FILE_NOT_EXISTS, ReaderManager.getManager().upload("20240103"));
        ReaderManager.getManager().intManagerHost("127.0.0.1", closedPort());
        // The file exists here, so this code comes from the unreachable manager alone.
        assertEquals(ReaderManager.REP_UPLOAD_CONN_FAILURE, ReaderManager.getManager().upload("20240102"));
    }

    @Test
    public void readerLogLinesReachTheDaysFile() throws Exception {
        // Earlier tests of this process started the writer while storage was missing, which ended
        // it: drop it as a new process would.
        Field writer = FileLogger.class.getDeclaredField("writerThread");
        writer.setAccessible(true);
        // A writer thread left dead by an earlier test is cleared; a live one is kept.
        if (writer.get(null) != null && !((Thread) writer.get(null)).isAlive()) {
            writer.set(null, null);
        }
        // The appKey given at start, mgrtest, becomes the first field of each reader log line.
        Screens.start(Screens.extras(sam.port()).putExtra("appKey", "mgrtest"));
        // nanoTime makes the message unique, so a line from an earlier run in today's file cannot
        // satisfy the check.
        String message = "读取日志-" + System.nanoTime();
        ReaderLog.writeLog(message);
        File file = new File(ReaderLog.getStorageDir(), "sunrise/btreader/logs/btreader_log-" + today + ".txt");
        Screens.waitFor(() -> file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(message));
        // A line is appKey, device model, time with milliseconds and the message, comma-separated,
        // as in the sample written in uploadsADaysLogFile.
        String pattern = "mgrtest," + Build.MODEL + ",\\d\\d:\\d\\d:\\d\\d\\.\\d{3}," + message;
        assertTrue(Files.readAllLines(file.toPath()).stream().anyMatch(line -> line.matches(pattern)));
    }

    @Test
    public void loggerRecordsReachTheWritersDailyFile() throws Exception {
        String marker = "记录-" + System.nanoTime();
        Logger.info(marker);
        Logger.bytes((byte) 0x12, (byte) 0x34, (byte) 0xAB);
        Logger.error(marker + "-error", new IllegalStateException("boom"));
        // Logger writes relative to the working directory, into logs/Service-<date>.txt, not under
        // ReaderLog's storage directory.
        File file = new File("logs", "Service-" + today + ".txt");
        Screens.waitFor(() -> file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(marker + "-error"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Cutting at the marker skips earlier records in the same day's file.
        text = text.substring(text.indexOf(marker));
        assertTrue(text, text.matches("(?s).* I \\[\\d+\\] \\t\\(3\\)\\r\\n[^\\n]*12 34 AB.*"
                + "[^\\n]* E \\[\\d+\\] \\t" + marker + "-error\\r\\n.*IllegalStateException: boom.*"));
    }

    /**
     * Takes the card a read hands over.
     */
    static class Listener implements IdCardListener, ReaderStateAdapter {
        IdentityCardZ card;

        /**
         * Only the parsed card is kept; the test ignores every other callback.
         */
        public void idInfo(IdentityCardZ card) {
            this.card = card;
        }

        public void onNetDelayChange(long ms) {
        }

        public void idInfoText(byte[] text) {
        }

        public void idImage(byte[] image) {
        }

        public void stateChanged(int state) {
        }
    }

    @Test
    public void aFailingServerSendsTheNextReadToAnother() throws Exception {
        SamServer other = start(new SamServer(0, Screens.KEY, null, null, "", null));
        manager("127.0.0.1:" + sam.port() + ",127.0.0.1:" + other.port());
        assertEquals(ReaderManager.REP_SUCCESS_SERVICE, ReaderManager.getManager().getService());
        ReaderServerInfo first = servers().get(0);
        (first.port() == sam.port() ? sam : other).close();
        Screens.waitFor(() -> refuses(first.port()));

        ShadowReaderUsbConnection.plugIn(new ReaderStandIn(IdCardModel.load(new File("stubs/card/card.properties")),
                "E01A3F2B9C", "V2.1"), true);
        Listener listener = new Listener();
        ReadIDCardDriver driver = new ReadIDCardDriver(listener, listener, null,
                new ManagerInfo().key(Screens.KEY).accessAccount(""), new ReaderDevice());
        assertEquals(0, driver.openReader());
        // The first read tries the closed server, fails with a network error and moves that server
        // to the end with UNUSABLE priority.
        assertEquals(ReadIDCardDriver.ERR_NET_CONNECT, driver.readId(20000));
        assertEquals(first, servers().get(1));
        assertEquals(UNUSABLE, servers().get(1).priority());
        assertEquals(0, driver.readId(20000));
        assertEquals("110101199001150011", listener.card.cardNo.trim());
    }
}
