/*
 * Static state shared by the module's activities. start copies the caller's extras and the
 * application context, and every other method reads them, so start must run first;
 * SMRZInitActivity calls it. Reader choices and notice read flags persist in the private
 * SharedPreferences file cm10085. Notices are fetched into a static list by a background thread
 * and handed back through a main-thread callback. openReadScreen and switchReadWay map the stored
 * mode to an activity class, and notifyClosed ends the session by finishing the entry activity.
 */
package com.jalnovia.cm10085;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.idcard.NfcReadDialog;
import com.jalnovia.cm10085.nfc.BluetoothActivity;
import com.jalnovia.cm10085.nfc.NfcActivity;
import com.jalnovia.cm10085.nfc.OtgActivity;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderLog;
import com.renletro.reader.ReaderManagerService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The module's state: the calling app's extras (host, port, key, account, password, noticeUrl,
 * appKey, username, channelId), the stored read mode, vendor and reader, and the notices.
 */
public class Sdk {
    /**
     * The application context is kept rather than the activity, so this static field does not hold
     * a finished screen.
     */
    static Context context;
    /**
     * extras starts as an empty Bundle, so getters called before start return null instead of
     * throwing.
     */
    static Bundle extras = new Bundle();
    public static boolean running;
    /**
     * The list is replaced whole by each loadNotices and never changed in place. Code holding the
     * old list keeps it.
     */
    static List<JSONObject> notices = new ArrayList<JSONObject>();
    private static JSONObject clickedNotice;
    private static final String[] READ_TIPS = {
            "请将身份证平放在手机背面的NFC感应区域，读取完成前不要移动身份证。",
            "请确认读头已开机并与手机蓝牙配对，将身份证平放在读头的读取区域。",
            "请确认读头已通过OTG线连接手机并已授权，将身份证平放在读头的读取区域。" };

    /**
     * Called when the module starts, with the calling app's intent.
     */
    static void start(Context activity, Intent intent) {
        context = activity.getApplicationContext();
        // Missing intent extras become an empty Bundle.
        extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        running = true;
    }

    private static SharedPreferences prefs() {
        // prefs needs start to have run, because context is null before that.
        return context.getSharedPreferences("cm10085", Context.MODE_PRIVATE);
    }

    public static String getHost() {
        return extras.getString("host");
    }

    /**
     * As text: a missing or non-numeric port fails when the read screen parses it.
     */
    public static String getPort() {
        // String.valueOf accepts any stored type. An Integer 8080 gives "8080", and a missing port
        // gives "null".
        return String.valueOf(extras.get("port"));
    }

    /**
     * The SAM server settings for a reader: the shared key, and the account, which turns on the
     * authorisation when one is given.
     */
    public static ManagerInfo managerInfo() {
        // An empty or absent account gives authorise(false); an account such as "abc" gives true.
        // The password defaults to an empty string.
        String account = extras.getString("account", "");
        return new ManagerInfo().key(extras.getString("key")).accessAccount(account)
                .accessPassword(extras.getString("password", "")).authorise(account.length() > 0);
    }

    /**
     * The address of the Bluetooth reader picked in the list.
     */
    public static String getDeviceAddress() {
        // This reads the same lastBTMac key that setDeviceAddress writes.
        return getString("lastBTMac", "");
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setDeviceAddress(String address) {
        prefs().edit().putString("lastBTMac", address).apply();
    }

    public static void setDeviceName(String name) {
        prefs().edit().putString("lastBTName", name).apply();
    }

    public static String getDeviceName() {
        return getString("lastBTName", "");
    }

    /**
     * 0 NFC, 1 Bluetooth, 2 OTG.
     */
    public static int getReadMode() {
        // The default of 0 means a first start, with nothing stored, uses NFC.
        return prefs().getInt("readMode", 0);
    }

    public static void setReadMode(int mode) {
        prefs().edit().putInt("readMode", mode).apply();
    }

    /**
     * 0 亿数, 1 信通, 2 森锐.
     */
    public static int getReaderVendor() {
        return prefs().getInt("readerVendor", 0);
    }

    public static void setReaderVendor(int vendor) {
        prefs().edit().putInt("readerVendor", vendor).apply();
    }

    /**
     * Readers then work with the app context, and the server list is fetched when the calling
     * app set a reader manager (ReaderManager.intManagerHost).
     */
    public static void onExternalReaderSelected() {
        // The context is set before the thread starts, so getService already sees it. getService
        // runs off the main thread, and its result is not used here.
        ReaderManagerService.context = context;
        new Thread() {
            @Override
            public void run() {
                ReaderManagerService.getManager().getService();
            }
        }.start();
    }

    /**
     * Opens the read screen of the stored mode with the calling app's extras.
     */
    static void openReadScreen(Context from) {
        int mode = getReadMode();
        // Any mode other than 0 or 1, for example 5, opens OtgActivity.
        Class screen = mode == 0 ? NfcActivity.class : mode == 1 ? BluetoothActivity.class : OtgActivity.class;
        // The caller's extras are passed on, so the read screen sees the same settings.
        from.startActivity(new Intent(from, screen).putExtras(extras));
    }

    /**
     * Shows the mode dialog over a read screen; confirming replaces the screen with the chosen
     * one.
     */
    public static void switchReadWay(final Context screen) {
        new NfcReadDialog(screen, new NfcReadDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The new screen is started before the current one finishes. The cast requires
                // screen to be an Activity.
                openReadScreen(screen);
                ((Activity) screen).finish();
            }
        }).show();
    }

    public static void showReadingTips(Context screen) {
        // The tip is picked by mode: mode 1 shows the second one. Math.min caps the index at 2, so
        // a mode above 2 shows the OTG tip.
        new AlertDialog.Builder(screen).setTitle("读取窍门").setMessage(READ_TIPS[Math.min(getReadMode(), 2)])
                .setPositiveButton("知道了", null).show();
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /**
     * Closes the module, as the back control of a read screen does.
     */
    public static void notifyClosed() {
        // instance is null when the entry activity never started in this process.
        if (SMRZInitActivity.instance != null) {
            SMRZInitActivity.instance.finish();
        }
        setRunning(false);
    }

    /**
     * Fetches the notices for the calling app from noticeUrl off the main thread, then runs done
     * on the main thread. Without a reachable service the list is empty.
     */
    static void loadNotices(final Runnable done) {
        // The Handler is bound to the main looper, so done always runs on the main thread,
        // whichever thread called this.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                List<JSONObject> list = new ArrayList<JSONObject>();
                // With no noticeUrl, the list stays empty and done still runs.
                String url = extras.getString("noticeUrl");
                try {
                    if (url != null) {
                        InputStream in = new URL(url + "?" + query()).openStream();
                        // The response body must be a JSON array of objects. If an error hits
                        // midway, the objects added before it are kept, because list is assigned
                        // after the catch.
                        JSONArray array = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
                        in.close();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.getJSONObject(i));
                        }
                    }
                } catch (Exception e) {
                    ReaderLog.writeLog("获取通知失败:" + e.getMessage());
                }
                // The list is assigned before the post, so done reads the new list.
                notices = list;
                main.post(done);
            }
        }.start();
    }

    private static String query() throws Exception {
        // Example: appKey "k", username null and channelId "c" give
        // "appKey=k&username=&channelId=c".
        return "appKey=" + encode(extras.getString("appKey")) + "&username=" + encode(extras.getString("username"))
                + "&channelId=" + encode(extras.getString("channelId"));
    }

    static boolean isNoticeRead(JSONObject notice) {
        // Read flags are booleans keyed by "notice_" plus the activityID. An unmarked notice
        // counts as unread.
        return prefs().getBoolean("notice_" + notice.optString("activityID"), false);
    }

    /**
     * The first loaded notice not read yet, or null.
     */
    static JSONObject firstUnreadNotice() {
        // Notices are checked in the order the service returned them.
        for (JSONObject notice : notices) {
            if (!isNoticeRead(notice)) {
                return notice;
            }
        }
        return null;
    }

    public static void markNoticeRead(Context screen, JSONObject notice, boolean read) {
        prefs().edit().putBoolean("notice_" + notice.optString("activityID"), read).apply();
        // The notice is kept for onNoticeClicked, which opens it later.
        clickedNotice = notice;
    }

    /**
     * Posts the click to the notice service off the main thread; a failure is only logged.
     */
    public static void reportNoticeClick(Context screen, final String activityId, final String appKey,
                                         final String username, final String channelId) {
        final String url = extras.getString("noticeUrl");
        // Without noticeUrl, nothing is sent.
        if (url == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    OutputStream out = connection.getOutputStream();
                    out.write(("activityID=" + encode(activityId) + "&appKey=" + encode(appKey)
                            + "&username=" + encode(username) + "&channelId=" + encode(channelId)).getBytes("UTF-8"));
                    out.close();
                    // getResponseCode makes the request complete. The code itself is ignored.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    ReaderLog.writeLog("上报通知点击失败:" + e.getMessage());
                }
            }
        }.start();
    }

    private static String encode(String value) throws Exception {
        // null is sent as an empty value. URLEncoder uses form encoding, so a space becomes '+'.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Opens the notice just marked read.
     */
    public static void onNoticeClicked() {
        // NEW_TASK is needed because context is the application context, not an activity. The
        // activityID extra makes NoticeActivity open that notice as soon as its list loads.
        // clickedNotice must already be set by markNoticeRead.
        context.startActivity(new Intent(context, NoticeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("activityID", clickedNotice.optString("activityID")));
    }
}
