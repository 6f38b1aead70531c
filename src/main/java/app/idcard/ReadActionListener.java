/*
 * Handles a click on the notice bar. It marks the notice described by the JSON config as read and
 * reports the click with the config's activityID and the appKey, username and channelId extras of
 * the hosting Activity's Intent. It then slides the bar up out of sight and refreshes the message
 * icon in the title bar.
 */
package app.idcard;

import android.app.Activity;
import android.view.View;

import app.ui.realname.NoticeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalnovia.cm10085.Sdk;

import org.json.JSONObject;

public final class ReadActionListener implements View.OnClickListener {
	final JSONObject config;
	final ReadPageLayout readPageLayout;

	public ReadActionListener(ReadPageLayout readPageLayout, JSONObject config) {
		this.readPageLayout = readPageLayout;
		this.config = config;
	}

	@Override
	public final void onClick(final View view) {
		Sdk.markNoticeRead(readPageLayout.getContext(), config, true);
		// The page's context is cast to Activity to reach its Intent, so a page built with any
		// other context throws ClassCastException on click.
		String appKey = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("appKey");
		String username = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("username");
		String channelId = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("channelId");
		Sdk.reportNoticeClick(readPageLayout.getContext(), config.optString("activityID"), appKey,
				username, channelId);
		Sdk.onNoticeClicked();
		final NoticeView layout = readPageLayout.getHomeNoticeLayout();
		// The bar slides up by its height over 200 ms. Once it is hidden, a zero-length move back
		// down resets the translation, so the next slide-in starts from the laid-out position.
		ViewPropertyAnimator.animate(layout).translationYBy(-layout.getHeight()).setDuration(200L)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public final void onAnimationEnd(Animator animation) {
						layout.setVisibility(View.GONE);
						ViewPropertyAnimator.animate(layout).translationYBy(layout.getHeight()).setDuration(0L)
								.setListener(null);
					}
				});
		readPageLayout.refreshMsgIcon();
	}
}
