package app.idcard;

import android.app.Activity;
import android.view.View;

import app.ui.realname.NoticeView;
import com.a.a.e_2;
import com.jalnovia.cm10085.Sdk;

public final class ReadActionListener implements View.OnClickListener {
	final e_2 config;
	final ReadPageLayout readPageLayout;

	public ReadActionListener(ReadPageLayout readPageLayout, e_2 config) {
		this.readPageLayout = readPageLayout;
		this.config = config;
	}

	/**
	 * The context must be an Activity. Extras missing from its intent come back null and are
	 * passed on unchanged. The notice is marked read before the click is reported, and the icon is
	 * refreshed last.
	 */
	@Override
	public final void onClick(final View view) {
		Sdk.markNoticeRead(readPageLayout.getContext(), config, true);
		String stringExtra = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("appKey");
		String stringExtra2 = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("username");
		String stringExtra3 = ((Activity) readPageLayout.getContext()).getIntent()
				.getStringExtra("channelId");
		Sdk.reportNoticeClick(readPageLayout.getContext(), config.d("activityID"), stringExtra,
				stringExtra2, stringExtra3);
		readPageLayout.getContext();
		Sdk.onNoticeClicked();
		final NoticeView layout = readPageLayout.getHomeNoticeLayout();
		com.c.c.a_2.a(layout).a((float) -layout.getHeight()).a(200L)
				.a(new com.c.a.b_2() {
					@Override
					public final void b(com.c.a.a_2 animation) {
						layout.setVisibility(View.GONE);
						com.c.c.a_2.a(layout).a((float) layout.getHeight()).a(0L)
								.a((com.c.a.a_2.a_3) null);
					}
				});
		readPageLayout.refreshMsgIcon();
	}
}
