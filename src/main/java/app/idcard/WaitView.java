/*
 * Concrete reading view for a card reader connected over OTG. Its idle panel shows an
 * illustration, instructions and a start button that calls the ReadCallback. It replaces the base
 * error panel with one using a different illustration, a larger image and an 18dp text gap. The
 * constructor adds the error, progress and waiting panels to this layout in that order, each
 * filling it, and the panels are then switched through showWaiting and showError.
 */
package app.idcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.DrawableUtil;

public final class WaitView extends ReadBaseView {
	/**
	 * Assigned after the panels are built in the constructor; the start button's listener reads
	 * this field only when clicked, so it still sees the callback.
	 */
	private ReadCallback readCallback;
	private View cachedErrorLayout;

	public WaitView(Context context, ReadCallback callback) {
		super(context);
		// This call goes to the override below, so the base class's own error panel is never built
		// for a WaitView.
		addView(getErrorView(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		addView(getProgressView(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		addView(getWaitingView(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.readCallback = callback;
	}

	@Override
	public final View getWaitingView() {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setPadding(dpToPx(20), 0, dpToPx(20), 0);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(324));
		layout.setLayoutParams(layoutParams);

		ImageView iv01 = new ImageView(context);
		iv01.setId(DrawableUtil.generateViewId());
		Drawable drawable = DrawableUtil.loadDrawableFromAssets(context, "cmcc/otg_img00.png");
		DrawableUtil.setBackgroundCompat(iv01, drawable);
		// The 226x148dp illustration is centred 10dp below the top, and the instructions sit 18dp
		// under it through the BELOW rule.
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				dpToPx(226), dpToPx(148));
		rParams.setMargins(0, dpToPx(10), 0, 0);
		rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(iv01, rParams);

		TextView tv01 = new TextView(context);
		tv01.setLineSpacing(dpToPx(10), 1.0f);
		tv01.setTextSize(20.0f);
		tv01.setTextColor(Color.WHITE);
		tv01.setGravity(Gravity.CENTER_HORIZONTAL);
		tv01.setText("请确保已通过OTG连接读头\n并将身份证置于读取区域");
		rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.setMargins(0, dpToPx(18), 0, 0);
		rParams.addRule(RelativeLayout.BELOW, iv01.getId());
		rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(tv01, rParams);

		Button btn = new Button(context);
		btn.setTextSize(20.0f);
		btn.setTextColor(Color.WHITE);
		btn.setText("开始读取身份证");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Uses the callback passed to the constructor; a null callback throws
				// NullPointerException when the button is pressed.
				readCallback.onRetry();
			}
		});
		// Eight equal radii on a 50dp-high button give fully rounded ends, as on the base class's
		// retry button.
		int radius = dpToPx(25);
		float[] radii = { radius, radius, radius, radius, radius, radius,
				radius, radius };
		Drawable selector = DrawableUtil.createPressedDrawable(
				dpToPx(1), radii);
		DrawableUtil.setBackgroundCompat(btn, selector);
		rParams = new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(50));
		rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rParams.setMargins(0, 0, 0, dpToPx(20));
		layout.addView(btn, rParams);

		return layout;
	}

	@Override
	public final View getErrorView() {
		// Built once and cached, starting GONE. It follows the base panel's layout but uses a
		// 226x148dp image instead of 120x120dp, and an 18dp text margin instead of 22dp.
		if (cachedErrorLayout == null) {
			RelativeLayout layout = new RelativeLayout(context);
			ImageView imageView = new ImageView(context);
			imageView.setId(DrawableUtil.generateViewId());
			Drawable drawable = DrawableUtil.loadDrawableFromAssets(context,
					"cmcc/otg_img01.png");
			imageView.setImageDrawable(drawable);
			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
					dpToPx(226), dpToPx(148));
			rParams.setMargins(0, dpToPx(10), 0, 0);
			rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(imageView, rParams);

			TextView textView = new TextView(context);
			textView.setText("读取失败，请重试");
			textView.setTextSize(20.0f);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextColor(Color.WHITE);
			textView.setLineSpacing(dpToPx(10), 1.0f);
			textView.setId(errorViewId);
			rParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rParams.setMargins(0, dpToPx(18), 0, 0);
			rParams.addRule(RelativeLayout.BELOW, imageView.getId());
			rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(textView, rParams);

			Button button = new Button(context);
			button.setGravity(Gravity.CENTER);
			button.setText("重试");
			button.setTextSize(20.0f);
			button.setTextColor(Color.WHITE);
			button.setId(retryButtonId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// Same retry path as the base panel: the grandparent is the container that
					// ReadPageLayout holds this view in.
					showWaiting();
					View parent = (View) getErrorView().getParent()
							.getParent();
					DrawableUtil.setBackgroundCompat(parent,
							DrawableUtil.createGreenGradient());
				}
			});
			int radius = dpToPx(25);
			float[] radii = { radius, radius, radius, radius, radius, radius,
					radius, radius };
			Drawable selector = DrawableUtil.createPressedDrawable(
					dpToPx(1), radii);
			DrawableUtil.setBackgroundCompat(button, selector);
			rParams = new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(50));
			rParams.setMargins(0, 0, 0, dpToPx(20));
			rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(button, rParams);
			layout.setVisibility(View.GONE);
			cachedErrorLayout = layout;
		}
		return cachedErrorLayout;
	}

	@Override
	public final int dpToPx(int dpValue) {
		return DrawableUtil.dpToPx(dpValue, getContext());
	}
}
