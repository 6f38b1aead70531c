/*
 * Builds a notice detail screen in code as a vertical stack. At the top is a fixed header: a title
 * bar over a 198 dp picture area. Below it, a scroll view takes all remaining height and holds the
 * title, date, divider and body text. A footer image sits under the scroll view. The public static
 * ids let other code reach these views with findViewById. getTitleBar creates the bar lazily, so
 * the constructor and any caller share one instance. showHeaderImage switches the picture area
 * from the full-size background image to the centered header image.
 */
package app.ui.realname;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.DrawableUtil;

public final class NoticeDetailView extends LinearLayout {
    public Context context;
    private TitleBar titleBar;

    /**
     * Each id comes from DrawableUtil.generateViewId once, when the class is loaded, so every
     * instance of this view uses the same id values.
     */
    public static final int titleId = DrawableUtil.generateViewId();
    public static final int headerImageId = DrawableUtil.generateViewId();
    public static final int backgroundImageId = DrawableUtil.generateViewId();
    public static final int footerImageId = DrawableUtil.generateViewId();

    public static final int dateId = DrawableUtil.generateViewId();
    public static final int contentId = DrawableUtil.generateViewId();

    public static final int headerLayoutId = DrawableUtil.generateViewId();
    public NoticeDetailView(Activity activity) {
        super(activity);
        // This must come before every other step, because dpToPx and getTitleBar read this field
        // and would pass null to DrawableUtil and TitleBar if it were still unset.
        context = activity;
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setId(headerLayoutId);
        // The title bar is given a fixed 48 dp height; getTitleBar has already given it its own
        // generated id.
        headerLayout.addView(getTitleBar(), LayoutParams.MATCH_PARENT, dpToPx(48));
        RelativeLayout headerContainer = new RelativeLayout(context);
        ImageView headerImage = new ImageView(context);
        headerImage.setId(headerImageId);
        headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams headerImageParams = new RelativeLayout.LayoutParams(dpToPx(120), dpToPx(120));
        // CENTER_IN_PARENT places the 120 dp image in the middle of the 198 dp area.
        headerImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView backgroundImage = new ImageView(context);
        backgroundImage.setId(backgroundImageId);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is added before headerImage, and RelativeLayout draws children in add
        // order, so when both are visible the header image is drawn on top of the full-size
        // background.
        headerContainer.addView(backgroundImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        headerContainer.addView(headerImage, headerImageParams);
        // The picture area has a fixed 198 dp height, so hiding one of its two images in
        // showHeaderImage does not change the header's size.
        headerLayout.addView(headerContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(198)));
        addView(headerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 gives the scroll view all the height left after the wrap-content
        // header and the footer image, so only the middle part scrolls.
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView titleView = new TextView(context);
        titleView.setId(titleId);
        titleView.setTextColor(Color.parseColor("#32abdc"));
        titleView.setTextSize(16.0f);
        titleView.setPadding(dpToPx(20), dpToPx(13), dpToPx(20), dpToPx(0));
        // Each line's height is multiplied by 1.2, and then 5 px are added.
        titleView.setLineSpacing(5.0f, 1.2f);
        titleView.setText("昨日浙江舟山昨日浙江舟山昨日浙江舟山昨日浙江舟山昨日浙江舟山昨日浙江");
        contentLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView dateView = new TextView(context);
        dateView.setId(dateId);
        dateView.setText("2012-02-01 12:12");
        dateView.setTextSize(11.0f);
        dateView.setTextColor(Color.parseColor("#4a5562"));
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateParams.topMargin = dpToPx(14);
        dateParams.leftMargin = dpToPx(20);
        contentLayout.addView(dateView, dateParams);
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#e2e2e2"));
        // The divider's height is the value DrawableUtil.getHalfDensity returns, rounded to whole
        // pixels by Math.round; the 20 dp side margins match the text views' insets.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(DrawableUtil.getHalfDensity(context)));
        dividerParams.leftMargin = dpToPx(20);
        dividerParams.topMargin = dpToPx(14);
        dividerParams.rightMargin = dpToPx(20);
        contentLayout.addView(divider, dividerParams);
        TextView contentView = new TextView(context);
        contentView.setId(contentId);
        contentView.setText("\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f\u821f\u5c71\u6628\u65e5\u6d59\u6c5f");
        contentView.setTextSize(14.0f);
        contentView.setTextColor(Color.parseColor("#4a5562"));
        contentView.setLineSpacing(5.0f, 1.2f);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.leftMargin = dpToPx(20);
        contentParams.topMargin = dpToPx(11);
        contentParams.rightMargin = dpToPx(20);
        contentLayout.addView(contentView, contentParams);
        ImageView footerImage = new ImageView(context);
        footerImage.setId(footerImageId);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dpToPx(10);
        footerParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The footer is added to this view rather than to contentLayout, so it stays below the
        // scroll view and does not scroll. CENTER_HORIZONTAL centers it across the vertical
        // layout's width.
        addView(footerImage, footerParams);
        setBackgroundColor(Color.parseColor("#ffffff"));
        // getTitleBar returns the instance created and added to headerLayout earlier, so this text
        // appears in the visible bar.
        getTitleBar().setTitle("\u901a\u77e5\u8be6\u60c5");
    }


    /**
     * Makes the 120 dp centered image visible and takes the background image out of layout with
     * GONE. findViewById searches this view's own hierarchy, where the constructor set both ids.
     */
    public final void showHeaderImage() {
        findViewById(headerImageId).setVisibility(View.VISIBLE);
        findViewById(backgroundImageId).setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels with this view's context field, which is why the constructor assigns
     * that field first.
     */
    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, context);
    }

    /**
     * On the first call this creates the bar with a fresh generated id; later calls return the
     * same instance, so the bar is added to headerLayout once and later setTitle calls reach that
     * same view.
     */
    public final TitleBar getTitleBar() {
        if (titleBar == null) {
            titleBar = new TitleBar(context);
            titleBar.setId(DrawableUtil.generateViewId());
        }
        return titleBar;
    }
}
