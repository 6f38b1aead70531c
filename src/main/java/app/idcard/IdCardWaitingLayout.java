/*
 * Builds, entirely in code, the view shown while the app waits for an ID card to be read. The
 * constructor stacks the base class's error, waiting and progress views. The waiting view is built
 * on first request and cached. It is a frame animation of four asset images above a text block
 * from getProgressBottom. That block ends with the tip row from getTrickTip, whose text asks Sdk
 * to show reading tips when tapped.
 */
package app.idcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.Sdk;
import util.DrawableUtil;

/**
 * 二代证等待识别界面
 */
public final class IdCardWaitingLayout extends ReadBaseView {
    /**
     * Cache for getWaitingView; it is already filled once construction finishes, because the
     * constructor calls getWaitingView.
     */
    private View waitingView;

    public IdCardWaitingLayout(final Context context) {
        super(context);
        // All three children fill the parent in both directions and are added in this order; this
        // constructor sets no visibility on any of them.
        addView(getErrorView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(getWaitingView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(getProgressView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /* 显示等待动画 */
    @Override
    public final View getWaitingView() {
        // Built once; without this check every call would create a new layout and start another
        // animation.
        if (waitingView == null) {
            final RelativeLayout rl = new RelativeLayout(context);
            // The 20dp side padding keeps the icon and the text block below it away from the
            // screen edges.
            rl.setPadding(dpToPx(20), 0, dpToPx(20), 0);
            final ImageView iv = new ImageView(context);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(90), dpToPx(90));
            lp.setMargins(0, dpToPx(6), 0, 0);
            rl.addView(iv, lp);
            DrawableUtil
                    .setBackgroundCompat(iv, DrawableUtil.createFrameAnimation(context,
                            new String[]{
                                    "cmcc/ic_waiting_00.png",
                                    "cmcc/ic_waiting_01.png",
                                    "cmcc/ic_waiting_02.png",
                                    "cmcc/ic_waiting_03.png",
                            }));
            // The cast holds only if createFrameAnimation returned an AnimationDrawable; start()
            // runs here, at build time, so the frames play from the moment the view is first
            // created.
            final AnimationDrawable waitingIcon = (AnimationDrawable) iv.getBackground();
            waitingIcon.start();
            final RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The text block is placed with a fixed 118dp top margin rather than a RelativeLayout
            // rule tied to the 90dp icon, which sits 6dp down, so resizing the icon means
            // adjusting this number by hand.
            bottomLp.topMargin = dpToPx(118);
            rl.addView(getProgressBottom(), bottomLp);
            waitingView = rl;
        }
        return waitingView;
    }

    /**
     * 读头接入读取身份证等待动画下面的view
     */
    private LinearLayout getProgressBottom() {
        LinearLayout progressBottomLayout = new LinearLayout(context);
        progressBottomLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tipTextView = new TextView(context);
        tipTextView.setText("等待读取身份证");
        tipTextView.setTextColor(Color.WHITE);
        tipTextView.setTextSize(20);
        // A generated id gives the headline a view id unique within the process.
        tipTextView.setId(DrawableUtil.generateViewId());
        LinearLayout.LayoutParams tipTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipTextViewLayoutParams.setMargins(0, 0, 0, dpToPx(12));
        progressBottomLayout.addView(tipTextView, tipTextViewLayoutParams);

        View lineView = new View(context);
        lineView.setBackgroundColor(Color.parseColor("#33ffffff"));
        // The height 4 is raw pixels, not passed through dpToPx, so the divider stays 4px on every
        // density; the 0x33 alpha in its color makes it about 20% opaque white.
        progressBottomLayout.addView(lineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4));

        TextView tipsTextView = new TextView(context);
        tipsTextView.setText("请将身份证贴于手机NFC识别区域");
        tipsTextView.setTextColor(Color.WHITE);
        tipsTextView.setTextSize(14);
        LinearLayout.LayoutParams tipsTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipsTextViewLayoutParams.setMargins(0, dpToPx(12), 0, 0);
        progressBottomLayout.addView(tipsTextView, tipsTextViewLayoutParams);
        LinearLayout.LayoutParams tipsLinkLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipsLinkLayoutParams.setMargins(dpToPx(3), dpToPx(10), 0, 0);
        progressBottomLayout.addView(getTrickTip(), tipsLinkLayoutParams);
        return progressBottomLayout;
    }

    /**
     * 读头接入读取身份证等待动画下面的view中的技巧提示
     */
    private LinearLayout getTrickTip() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal row with children centred vertically, so the 10dp-tall indicator lines up
        // with the 14sp text.
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final ImageView iconView = new ImageView(context);
        iconView.setId(bottomIconId);
        DrawableUtil.setBackgroundCompat(iconView, DrawableUtil.loadDrawableFromAssets(context, "cmcc/ic_indicator_white.png"));
        layout.addView(iconView, new ViewGroup.LayoutParams(dpToPx(5), dpToPx(10)));
        final TextView trickTextView = new TextView(context);
        trickTextView.setText("读取窍门");
        trickTextView.setTextColor(Color.WHITE);
        trickTextView.setTextSize(14);
        // Only the text carries the click listener, so taps on the indicator icon beside it do
        // nothing; each tap passes this view's context to Sdk.showReadingTips.
        trickTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Sdk.showReadingTips(context);
            }
        });
        final LinearLayout.LayoutParams trickLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        trickLayoutParams.setMargins(dpToPx(10), 0, 0, 0);

        layout.addView(trickTextView, trickLayoutParams);
        return layout;

    }
}
