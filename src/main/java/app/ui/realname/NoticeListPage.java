/*
 * Builds a notice-list screen: a 48 dp title bar at the top, a ListView filling the space below
 * it, and a hidden empty-state block with an image and a message. getTitleBar creates the bar
 * lazily and caches it, so the constructor and any caller share one instance and one id. The
 * static ids let other code find the list and the empty block.
 */
package app.ui.realname;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.DrawableUtil;

public final class NoticeListPage extends RelativeLayout {
    public static final int emptyLayoutId = DrawableUtil.generateViewId();
    public static final int listId = DrawableUtil.generateViewId();
    private TitleBar titleBar;

    public NoticeListPage(Activity activity) {
        super(activity);

        // The first getTitleBar call creates the bar and its id; the list's BELOW rule further
        // down reads that same id.
        addView(getTitleBar(), LayoutParams.MATCH_PARENT, DrawableUtil.dpToPx(48.0F, getContext()));

        ListView listView = new ListView(getContext());
        listView.setId(listId);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, getTitleBar().getId());
        addView(listView, params);

        LinearLayout emptyView = new LinearLayout(getContext());
        emptyView.setId(emptyLayoutId);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyView.setOrientation(LinearLayout.VERTICAL);

        LayoutParams emptyParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        emptyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With no BELOW rule, the 98 dp is measured from the top of this layout, not from the
        // title bar; added after the list, the block draws over it.
        emptyParams.topMargin = dpToPx(98);
        addView(emptyView, emptyParams);

        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(60), dpToPx(60));

        Drawable drawable = DrawableUtil.loadDrawableFromAssets(getContext(), "cmcc/no_message.png");
        imageView.setImageDrawable(drawable);
        imageParams.bottomMargin = dpToPx(12);
        emptyView.addView(imageView, imageParams);

        TextView textView = new TextView(getContext());
        textView.setText("暂无通知");
        textView.setTextSize(15);
        textView.setTextColor(Color.parseColor("#8b8b8b"));
        emptyView.addView(textView);

        // Starts GONE, so it takes no space and draws nothing until its visibility is changed.
        emptyView.setVisibility(View.GONE);

        setBackgroundColor(Color.parseColor("#f8f8f8"));
        getTitleBar().setTitle("消息通知");
        getTitleBar().setBackgroundColor(Color.parseColor("#4dd0c8"));
    }

    public final TitleBar getTitleBar() {
        // The first call makes the bar and gives it a fresh id; later calls return the cached bar.
        if (titleBar == null) {
            titleBar = new TitleBar(getContext());
            titleBar.setId(DrawableUtil.generateViewId());
        }
        return titleBar;
    }

    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }
}
