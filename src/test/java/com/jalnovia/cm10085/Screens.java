package com.jalnovia.cm10085;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the module as the calling app and the user do.
 */
final class Screens {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";

    static Intent extras(int samPort) {
        return new Intent(RuntimeEnvironment.getApplication(), SMRZInitActivity.class).putExtra("host", "127.0.0.1")
                .putExtra("port", String.valueOf(samPort)).putExtra("key", KEY).putExtra("appKey", "app")
                .putExtra("username", "user").putExtra("channelId", "ch");
    }

    static SMRZInitActivity start(Intent intent) {
        return Robolectric.buildActivity(SMRZInitActivity.class, intent).setup().get();
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Taps the shown text's nearest view that takes clicks: a button, a text link or a dialog row.
     */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue(text + " not shown in " + texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps 确定 in the mode dialog and returns the read screen it opened.
     */
    static Intent confirmMode(Activity from) {
        tap(dialogView(), "确定");
        return shadowOf(from).getNextStartedActivity();
    }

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
        try {
            call.call();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
