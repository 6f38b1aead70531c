/*
 * Assembles the whole reading page. A vertical layout holds a RelativeLayout, containing the title
 * bar, the reading view below it and the notice bar placed over it at the same spot, followed by a
 * HintView. setReadView must run once after construction and before setProgress or restartReading,
 * since it stores readView and builds the title bar that creates msgIcon. NoticeSlideRunnable and
 * ReadActionListener share the lazily created notice bar and slide it in and out through
 * getHomeNoticeLayout.
 */
package app.idcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.realname.NoticeView;
import app.ui.realname.TitleBar;
import com.jalnovia.cm10085.NoticeActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import util.DrawableUtil;

public final class ReadPageLayout extends LinearLayout {
	/**
	 * Generated per instance; both the reading view and the notice bar are placed BELOW this id.
	 */
	public final int titleId = DrawableUtil.generateViewId();
	public Context context;
	public ReadBaseView readView;
	private NoticeView noticeLayout;
	public ImageView msgIcon;

	public ReadPageLayout(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Builds a new title bar and reassigns msgIcon on each call; setReadView calls it once.
	 */
	private TitleBar getTitle() {
		TitleBar titleBar = new TitleBar(context);
		titleBar.setTitle("读取身份证");
		titleBar.setId(titleId);
		msgIcon = new ImageView(context);
		msgIcon.setClickable(true);
		// msgIcon has to exist before this call, because refreshMsgIcon writes into it.
		refreshMsgIcon();
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				dpToPx(30), dpToPx(30));
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rParams.rightMargin = dpToPx(12);
		titleBar.addView(msgIcon, rParams);
		msgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Intent intent = new Intent(context, NoticeActivity.class);
				context.startActivity(intent);
				// Reapplies the icon drawable after opening the notice list.
				refreshMsgIcon();
			}
		});
		return titleBar;
	}

	/**
	 * Builds a fresh normal/pressed drawable from the two asset images and replaces msgIcon's
	 * image, so msgIcon must already have been created by getTitle.
	 */
	final void refreshMsgIcon() {
		Drawable selector = DrawableUtil.createButtonBackground(
				context, "cmcc/ic_msg_entry_nor.png",
				"cmcc/ic_msg_entry_pre.png", null);
		msgIcon.setImageDrawable(selector);
	}

	/**
	 * Creates the notice bar on first use and returns that same instance afterwards. Its own click
	 * handler slides it up over 200 ms, hides it, then moves it back with zero duration so its
	 * translation is reset for the next slide-in.
	 */
	public final NoticeView getHomeNoticeLayout() {
		if (noticeLayout == null) {
			noticeLayout = new NoticeView(context, new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// Slide the notice up, then hide it and move it back
					ViewPropertyAnimator
							.animate(getHomeNoticeLayout())
							.translationYBy(-getHomeNoticeLayout().getHeight())
							.setDuration(200L)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public final void onAnimationEnd(Animator animation) {
									getHomeNoticeLayout().setVisibility(
											View.GONE);
									ViewPropertyAnimator.animate(getHomeNoticeLayout()).translationYBy(getHomeNoticeLayout().getHeight()).setDuration(0L)
											.setListener(null);
								}
							});
				}
			});
			// It starts GONE, so it appears only when NoticeSlideRunnable makes it visible.
			noticeLayout.setVisibility(View.GONE);
		}
		return noticeLayout;
	}

	/**
	 * The parent of readView is the RelativeLayout built in setReadView; it gets the same green
	 * gradient the error panel's retry button applies.
	 */
	public final void restartReading() {
		readView.showWaiting();
		View parent = (View) readView.getParent();
		DrawableUtil
				.setBackgroundCompat(parent, DrawableUtil.createGreenGradient());
	}

	/**
	 * Expects 0 to 100 because the bar's max is 100: for example, 45 fills 45% of the bar and
	 * shows "45". It requires the read view's progress panel to have been built first.
	 */
	public final void setProgress(int newProgress) {
		readView.progressBar.setProgress(newProgress);
		readView.percentText.setText(String.valueOf(newProgress));
	}

	public final void setReadView(ReadBaseView readView) {
		this.readView = readView;
		RelativeLayout layout = new RelativeLayout(context);

		TitleBar title = getTitle();
		layout.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(324));
		lParams.addRule(RelativeLayout.BELOW, titleId);
		layout.addView(readView, lParams);

		lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.BELOW, titleId);
		// Added after the reading view, so the notice bar draws on top of it at the same position
		// under the title.
		layout.addView(getHomeNoticeLayout(), lParams);
		addView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The hint view fills whatever height remains below the title and reading area.
		HintView hintView = new HintView(context);
		addView(hintView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private int dpToPx(int dip) {
		return DrawableUtil.dpToPx(dip, getContext());
	}
}
