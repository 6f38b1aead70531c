/*
 * Slides the reading page's notice bar into view from above, packaged as a Runnable so it can be
 * posted to run later. A zero-length animation first moves the bar up by its own height. Only when
 * that ends is the bar made visible and moved back down by its height over 200 ms, so it ends at
 * its laid-out position.
 */
package app.idcard;

import android.view.View;

import app.ui.realname.NoticeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public final class NoticeSlideRunnable implements Runnable {
	final ReadPageLayout readPageLayout;

	public NoticeSlideRunnable(ReadPageLayout readPageLayout) {
		this.readPageLayout = readPageLayout;
	}

	@Override
	public final void run() {
		// Move the notice above its place at once, then show it and slide it down
		NoticeView noticeLayout = readPageLayout.getHomeNoticeLayout();
		ViewPropertyAnimator.animate(noticeLayout).translationYBy(-noticeLayout.getHeight())
				.setDuration(0L).setListener(new AnimatorListenerAdapter() {
					@Override
					public final void onAnimationEnd(Animator animation) {
						readPageLayout.getHomeNoticeLayout().setVisibility(
								View.VISIBLE);
						// The height is read again here because the bar is now visible, and the
						// downward move cancels the upward jump exactly.
						ViewPropertyAnimator.animate(readPageLayout.getHomeNoticeLayout())
								.translationYBy(readPageLayout.getHomeNoticeLayout()
												.getHeight()).setDuration(200L)
								.setListener(null);
					}
				});
	}
}
