/*
 * Builds a one-row notice banner: a close mark fixed at the right edge and a single-line title
 * filling the space to its left. Both sit on a light background with 12dp horizontal and 10dp
 * vertical padding. Both are centred vertically. The caller supplies the close action, and
 * setTitle fills in the text later.
 */
package app.ui.realname;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.DrawableUtil;

/**
 * The notice banner over the read view: the notice's title and a close control.
 */
public final class NoticeView extends RelativeLayout {
    /**
     * These ids are static, so every banner uses the same two. setTitle finds the title through
     * titleId.
     */
    public static final int titleId = DrawableUtil.generateViewId();
    public static final int closeId = DrawableUtil.generateViewId();

    public NoticeView(Context context, View.OnClickListener closeListener) {
        super(context);
        setBackgroundColor(Color.parseColor("#e5f7fa"));
        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        TextView close = new TextView(context);
        close.setId(closeId);
        close.setText("×");
        close.setTextSize(20);
        close.setTextColor(Color.parseColor("#4a5562"));
        close.setOnClickListener(closeListener);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(close, closeParams);
        TextView title = new TextView(context);
        title.setId(titleId);
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#4a5562"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        // setSingleLine keeps a long title on one line instead of letting it grow the banner's
        // height.
        title.setSingleLine(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // LEFT_OF the close mark keeps the title's MATCH_PARENT width from running underneath the
        // close mark.
        titleParams.addRule(RelativeLayout.LEFT_OF, closeId);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(title, titleParams);
    }

    /**
     * This depends on the child with titleId that the constructor adds. It works on any banner
     * built by this class.
     */
    public final void setTitle(String text) {
        ((TextView) findViewById(titleId)).setText(text);
    }

    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }
}
