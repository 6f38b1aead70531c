/*
 * Helpers that play the calling app and the user. They build the launch intent with the SAM
 * server's port and key, start the init screen, find and tap views by their shown text, and run
 * the main looper until a condition holds. Robolectric's main looper is paused, so posted work
 * runs only inside tap's idle or waitFor's single steps. readsTheCard checks a whole read: the
 * progress text, every labelled value and the photo. It also checks the result handed back to
 * SMRZInitActivity.instance, so the init screen must still be the one started for the test.
 */
package com.jalnovia.cm10085;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.realname.RealNameAuthView;
import com.jalnovia.cm10085.bean.IdCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the module as the calling app and the user do.
 */
final class Screens {
    /**
     * The same key is given to the SAM server and to the readers' ManagerInfo, so both sides of
     * the exchange share it.
     */
    static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * The port travels as a string extra, not an int.
     */
    static Intent extras(int samPort) {
        return new Intent(RuntimeEnvironment.getApplication(), SMRZInitActivity.class).putExtra("host", "127.0.0.1")
                .putExtra("port", String.valueOf(samPort)).putExtra("key", KEY).putExtra("appKey", "app")
                .putExtra("username", "user").putExtra("channelId", "ch");
    }

    static SMRZInitActivity start(Intent intent) {
        return Robolectric.buildActivity(SMRZInitActivity.class, intent).setup().get();
    }

    /**
     * Right after start, or after 切换读取方式, the latest dialog is the mode dialog.
     */
    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Taps the shown text's nearest view that takes clicks: a button, a text link or a dialog row.
     */
    static void tap(View root, String text) {
        // A text is often a child of the clickable row or button. So the loop climbs parents until
        // one has a listener, and it throws once it climbs past the decor view without finding
        // one.
        View view = find(root, text);
        assertTrue(text + " not shown in " + texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling runs what the click posted, such as a dismissal or an activity start, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps 确定 in the mode dialog and returns the read screen it opened.
     */
    static Intent confirmMode(Activity from) {
        tap(dialogView(), "确定");
        // Robolectric only records the started activity, so the caller builds the read screen from
        // this intent itself.
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * A depth-first search for the first shown TextView, buttons included, whose text matches
     * exactly. Hidden views are skipped, and null means no match.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The texts come in depth-first order, so a label comes just before its value. readsTheCard
     * relies on this to find the number before %.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * The message of the exception the call throws, or null when it throws none.
     */
    static String refusal(Callable<?> call) {
        // Only Exceptions are caught, so an Error still fails the test.
        try {
            call.call();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Runs the main looper one task at a time until the condition holds, for at most 20 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, and it is checked only while the condition is false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When nothing is queued, the condition may be waiting on work off the main thread, so
            // the loop sleeps briefly instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /**
     * Follows a read of the card file: the progress view shows a percentage, then each value of
     * the card beside its label, and 提交验证 hands the card back to the calling app.
     */
    static void readsTheCard(final Activity screen) throws Exception {
        final View root = screen.getWindow().getDecorView();
        waitFor(() -> {
            List<String> shown = texts(root);
            // The number and the % sign are separate views. For shown [..., "42", "%", ...],
            // percent is the index of "%" and the entry before it must be all digits. percent > 0
            // also keeps get(percent - 1) from running when % is missing (-1) or first (0).
            int percent = shown.indexOf("%");
            return percent > 0 && shown.get(percent - 1).matches("\\d+") && shown.contains("正在读取,请稍候...");
        });
        // The submit button appears only once the result page is built, so its presence marks the
        // end of the read.
        waitFor(() -> screen.findViewById(RealNameAuthView.submitButtonId) != null);
        String[] values = { "110101199001150011", "张三", "男", "汉族", "19900115", "北京市东城区东长安街1号", "北京市公安局东城分局",
                "20200101-20400101" };
        int[] ids = { RealNameAuthView.idNumberId, RealNameAuthView.nameId, RealNameAuthView.genderId,
                RealNameAuthView.ethnicId, RealNameAuthView.birthdayId, RealNameAuthView.addressId,
                RealNameAuthView.issuerId, RealNameAuthView.validityId, RealNameAuthView.dnCodeId };
        List<String> shown = new ArrayList<String>();
        for (int id : ids) {
            TextView value = (TextView) screen.findViewById(id);
            // Each value's label is the sibling just before it in the same row.
            ViewGroup row = (ViewGroup) value.getParent();
            shown.add(((TextView) row.getChildAt(row.indexOfChild(value) - 1)).getText() + " " + value.getText());
        }
        // The DN is taken from the screen rather than expected, and only its length is checked.
        // The same value must then come back in the result.
        String dn = shown.get(8).substring("DN码 ".length());
        assertEquals(32, dn.length());
        assertEquals(Arrays.asList("公民身份证号码 " + values[0], "姓名 " + values[1], "性别 " + values[2], "民族 " + values[3],
                "生日 " + values[4], "地址 " + values[5], "签证机关 " + values[6], "有效日期 " + values[7], "DN码 " + dn), shown);
        assertNotNull(((ImageView) screen.findViewById(RealNameAuthView.photoId)).getDrawable());

        screen.findViewById(RealNameAuthView.submitButtonId).performClick();
        // The read screen hands its card to the init screen, and both must be finishing
        // afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(SMRZInitActivity.instance).getResultCode());
        IdCard card = (IdCard) shadowOf(SMRZInitActivity.instance).getResultIntent().getSerializableExtra("idCard");
        assertEquals(Arrays.asList(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], dn),
                Arrays.asList(card.getCardNo(), card.getName(), card.getSex(), card.getEthnicity(), card.getBirth(),
                        card.getAddress(), card.getAuthority(), card.getPeriod(), card.getDn()));
        assertTrue(screen.isFinishing() && SMRZInitActivity.instance.isFinishing());
    }
}
