package app.idcard;

import android.view.View;

import app.ui.realname.NoticeView;

public final class NoticeSlideRunnable implements Runnable {
	final ReadPageLayout readPageLayout;

	public NoticeSlideRunnable(ReadPageLayout readPageLayout) {
		this.readPageLayout = readPageLayout;
	}

	/**
	 * Uses the notice's height at run time; before the notice has been laid out getHeight() is 0,
	 * so both offsets become zero.
	 */
	@Override
	public final void run() {
		// Move the notice above its place at once, then show it and slide it down
		NoticeView noticeLayout = readPageLayout.getHomeNoticeLayout();
		com.c.c.a_2.a(noticeLayout).a((float) -noticeLayout.getHeight())
				.a(0L).a(new com.c.a.b_2() {
					@Override
					public final void b(com.c.a.a_2 animation) {
						readPageLayout.getHomeNoticeLayout().setVisibility(
								View.VISIBLE);
						com.c.c.a_2.a(readPageLayout.getHomeNoticeLayout())
								.a(
										(float) readPageLayout.getHomeNoticeLayout()
												.getHeight()).a(200L)
								.a((com.c.a.a_2.a_3) null);
					}
				});
	}
}
