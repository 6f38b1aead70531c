/*
 * Draws a title bar with a centered title and a back control at the left. The back control is
 * either an image button or a text label, and only one is shown at a time. Both controls finish
 * the hosting Activity when clicked, so the Context passed in must be an Activity, or the cast
 * throws ClassCastException. Callers set the title, switch to the text control with setBackText,
 * or replace both click handlers with setOnBackPressed.
 */
package app.ui.realname;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.SMRZActivity;
import com.jalnovia.cm10085.SMRZInitActivity;
import com.jalnovia.cm10085.Sdk;

import util.DrawableUtil;

public final class TitleBar extends RelativeLayout {
    ImageView backButton;
    TextView backText;
    TextView titleText;

    public TitleBar(Context context) {
        super(context);
        backText = new TextView(getContext());
        backText.setTextSize(15.0f);
        backText.setText("\u5173\u95ed");
        backText.setTextColor(Color.WHITE);
        backText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams backTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backTextParams.leftMargin = DrawableUtil.dpToPx(10.0f, getContext());
        addView(backText, backTextParams);
        // The text control is hidden by default, so the image button is the back control until
        // setBackText swaps them. Both use a 10 dp left margin and vertical centering, so they
        // take the same spot.
        backText.setVisibility(View.GONE);
        backButton = new ImageView(getContext());
        // DrawableUtil builds this from two asset image paths, and the result is set as the
        // button's image.
        Drawable background = DrawableUtil.createButtonBackground(getContext(), "cmcc/ic_back_normal.png", "cmcc/ic_back_press.png", null);
        backButton.setImageDrawable(background);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(DrawableUtil.dpToPx(32.0f, getContext()), DrawableUtil.dpToPx(32.0f, getContext()));
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.leftMargin = DrawableUtil.dpToPx(10.0f, getContext());
        addView(backButton, backButtonParams);
        titleText = new TextView(getContext());
        titleText.setTextSize(20.0f);
        titleText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(titleText, titleParams);
        backText.setOnClickListener(v -> {
            ((Activity) getContext()).finish();
            Sdk.notifyClosed();
        });
        backButton.setOnClickListener(v -> {
            ((Activity) getContext()).finish();
            // Only when the bar lives in an SMRZActivity does the image control also finish
            // SMRZInitActivity.instance and call Sdk.setRunning(false). The text control instead
            // calls Sdk.notifyClosed. The two controls therefore end a screen with different Sdk
            // calls.
            if (getContext() instanceof SMRZActivity) {
                SMRZInitActivity.instance.finish();
                Sdk.setRunning(false);
            }
        });
    }

    /**
     * Shows the text control with the given text and removes the image button from layout with
     * GONE. Nothing in this class switches back.
     */
    public final void setBackText(String text) {
        backText.setText(text);
        backText.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
    }

    public final void setTitle(String text) {
        titleText.setText(text);
    }

    /**
     * Replaces the handlers on both controls, so the finish and Sdk calls set in the constructor
     * no longer run unless the new listener makes them.
     */
    public final void setOnBackPressed(OnClickListener listener) {
        backText.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
    }
}
