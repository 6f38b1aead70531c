/*
 * Builds one notice card. An outer vertical layout with padding holds an 80 dp RelativeLayout,
 * where a thin colored strip, an icon, a title and a subtitle are placed by id-based rules. No
 * content is set here; the static ids let code holding an instance find the icon, title and
 * subtitle to fill them.
 */
package app.ui.realname;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.DrawableUtil;

public final class NoticeItemView extends LinearLayout {
    /**
     * Shared by all instances; a lookup through one instance searches only its own children, so
     * repeated cards do not clash.
     */
    public static final int iconId = DrawableUtil.generateViewId();
    public static final int titleId = DrawableUtil.generateViewId();
    public static final int subtitleId = DrawableUtil.generateViewId();
    private Activity activity;

    public NoticeItemView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(LinearLayout.VERTICAL);

        DrawableUtil.setBackgroundCompat(this, DrawableUtil.createDefaultRoundRectSelector("#00000000", "#f4f4f4", null));
        // 12 dp at the sides and 10 dp on top, with none at the bottom.
        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), 0);
        RelativeLayout internal = new RelativeLayout(activity);


        DrawableUtil.setBackgroundCompat(internal, DrawableUtil.createRoundRectDrawable(0xffffffff, 0xffd6d6d6, 1, null));
        addView(internal, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(80)));

        View indicator = new View(activity);
        indicator.setBackgroundColor(Color.parseColor("#35d7cc"));
        // The strip needs an id because the icon's RIGHT_OF rule refers to it.
        indicator.setId(DrawableUtil.generateViewId());
        internal.addView(indicator, new RelativeLayout.LayoutParams(dpToPx(2), RelativeLayout.LayoutParams.MATCH_PARENT));


        ImageView icon = new ImageView(activity);
        icon.setId(iconId);
        // Kept non-clickable so a press on the icon is not stopped there.
        icon.setClickable(false);

        RelativeLayout.LayoutParams iconRl = new RelativeLayout.LayoutParams(dpToPx(90),
                dpToPx(70));
        // The icon is 90 by 70 dp, centered vertically in the 80 dp card, just right of the strip
        // with a 5 dp gap.
        iconRl.addRule(RelativeLayout.CENTER_VERTICAL);
        iconRl.addRule(RelativeLayout.RIGHT_OF, indicator.getId());
        iconRl.leftMargin = dpToPx(5);
        internal.addView(icon, iconRl);

        TextView titleView = new TextView(activity);
        titleView.setId(titleId);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#4a5562"));
        titleView.setMaxLines(2);

        // MATCH_PARENT together with RIGHT_OF makes the title fill the width left over to the
        // right of the icon, less its margins.
        RelativeLayout.LayoutParams titleRl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleRl.topMargin = dpToPx(10);
        titleRl.leftMargin = dpToPx(9);
        titleRl.rightMargin = dpToPx(10);
        titleRl.addRule(RelativeLayout.RIGHT_OF, iconId);
        internal.addView(titleView, titleRl);

        TextView subtitle = new TextView(activity);
        subtitle.setId(subtitleId);
        subtitle.setTextSize(11);
        subtitle.setTextColor(Color.parseColor("#8b8b8b"));
        subtitle.setSingleLine(true);

        RelativeLayout.LayoutParams subtitleRl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Sharing the title's left edge and sitting 12 dp below it keeps the subtitle lined up
        // under the title.
        subtitleRl.addRule(RelativeLayout.ALIGN_LEFT, titleId);
        subtitleRl.addRule(RelativeLayout.BELOW, titleId);
        subtitleRl.topMargin = dpToPx(12);
        internal.addView(subtitle, subtitleRl);

        // White when idle, with the pressed state kept.
        DrawableUtil.setBackgroundCompat(this, DrawableUtil.createDefaultRoundRectSelector("#ffffff", "#f4f4f4", null));
    }

    /**
     * Uses the activity, the same context that was passed to super.
     */
    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, activity);
    }
}
