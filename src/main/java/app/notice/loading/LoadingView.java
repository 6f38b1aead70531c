/*
 * Builds a centered vertical dialog body: a spinning loading icon, an empty message text view and
 * a full-width confirm button. The three static ids let other code look up the icon, the text and
 * the button inside an instance.
 */
package app.notice.loading;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.DrawableUtil;

public final class LoadingView extends LinearLayout {
    /**
     * Generated once, when the class loads, so every LoadingView instance uses these same three
     * ids.
     */
    public static final int buttonId = DrawableUtil.generateViewId();
    public static final int textId = DrawableUtil.generateViewId();
    public static final int iconId = DrawableUtil.generateViewId();

    public LoadingView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView iconView = new ImageView(getContext());
        iconView.setId(iconId);
        iconView.setImageDrawable(DrawableUtil.loadDrawableFromAssets(getContext(), "cmcc/loading.png"));
        // Turns from 0 to 360 degrees around the icon's own center, with the pivot at half its
        // width and half its height.
        RotateAnimation animation = new RotateAnimation(0, 360F, Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
        // Linear timing and infinite repeat keep a steady speed with no pause between turns; one
        // turn takes 1000 ms.
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(1000);
        iconView.setAnimation(animation);
        iconView.startAnimation(animation);
        LayoutParams lp = new LayoutParams(dpToPx(40), dpToPx(40));
        lp.topMargin = dpToPx(30);
        addView(iconView, lp);

        TextView textView = new TextView(getContext());
        textView.setId(textId);
        textView.setGravity(Gravity.CENTER);
        // A long message stops at two lines and ends in an ellipsis; the line spacing adds 10
        // extra pixels between lines at multiplier 1.
        textView.setMaxLines(2);
        textView.setLineSpacing(10, 1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(16);
        textView.setTextColor(Color.parseColor("#4a5562"));
        LayoutParams textLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = dpToPx(15);
        textLp.rightMargin = dpToPx(15);
        textLp.bottomMargin = dpToPx(15);
        textLp.topMargin = dpToPx(15);
        addView(textView, textLp);

        Button button = new Button(getContext());
        button.setId(buttonId);
        button.setTextSize(16);
        button.setTextColor(Color.parseColor("#ffffff"));
        button.setText("确定");
        DrawableUtil.setBackgroundCompat(button, DrawableUtil.createDefaultRoundRectSelector("#ff00b2ca",
                "#cc00b2ca", "#cc00b2ca"));
        // Full width and a fixed 50 dp tall; it is added last, so it sits at the bottom.
        LayoutParams buttonLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                dpToPx(50));
        addView(button, buttonLp);
    }

    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }
}
