/*
 * Base layout for the ID-card reading screen, offering three panels: a waiting panel supplied by
 * each subclass, an error panel with a retry button, and a progress panel with a large percentage
 * and a horizontal bar. The error and progress panels are built on first request and cached, so
 * later calls return the same view; subclasses decide where to add them. showWaiting and showError
 * switch visibility among the views the three getters return. ReadPageLayout writes straight into
 * progressBar and percentText, which stay null until getProgressView has run.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.Sdk;
import util.DrawableUtil;

public abstract class ReadBaseView extends LinearLayout {
	/**
	 * These ids are static, so every instance and subclass uses the same values; the BELOW rules
	 * in the panels resolve against sibling views carrying them.
	 */
	public static final int errorViewId;
	public static final int retryButtonId;
	public static final int progressBarId;
	public static final int progressTextId;
	public static final int hintTextId;
	public static final int bottomIconId;

	/**
	 * Public so that SettingsClickListener can start activities from it and cast it to the
	 * Activity it finishes.
	 */
	public Context context;
	/**
	 * Package-visible so ReadPageLayout.setProgress can update the bar and the number together;
	 * both fields are null until getProgressView has built the panel.
	 */
	ProgressBar progressBar;
	TextView percentText;
	private RelativeLayout errorLayout;
	private RelativeLayout progressLayout;

	public ReadBaseView(Context context) {
		super(context);
		this.context = context;
	}

	// Ids shared by the reading screens, generated at runtime
	static {
		// Assigned once when the class is initialized, so the values stay fixed for every instance
		// in the process.
		errorViewId = DrawableUtil.generateViewId();
		retryButtonId = DrawableUtil.generateViewId();
		progressBarId = DrawableUtil.generateViewId();
		progressTextId = DrawableUtil.generateViewId();
		hintTextId = DrawableUtil.generateViewId();
		bottomIconId = DrawableUtil.generateViewId();
	}

	/**
	 * Builds the progress panel once and caches it. Each child gets its id before it is added, so
	 * the next child's BELOW rule can find it: text, then bar below it, then hint below the bar,
	 * then the tips row below the hint.
	 */
	public RelativeLayout getProgressView() {
		if (progressLayout == null) {
			RelativeLayout layout = new RelativeLayout(context);
			layout.setPadding(dpToPx(20), 0, dpToPx(20), 0);

			LinearLayout progressViewTop = getProgressViewTop();
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The percentage row and the progress text use fixed top margins (41dp and 118dp)
			// rather than a rule, so the text sits at a set offset beneath the large digits.
			llParams.setMargins(0, dpToPx(41), 0, 0);
			layout.addView(progressViewTop, llParams);

			TextView textView = new TextView(context);
			textView.setText("正在读取,请稍候...");
			textView.setTextSize(20.0f);
			textView.setId(progressTextId);
			textView.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rParams.setMargins(0, dpToPx(118), 0, 0);
			layout.addView(textView, rParams);

			// Horizontal and determinate with max 100, so a value passed to setProgress reads as a
			// percent and matches the number in percentText.
			progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			DrawableUtil.applyLayeredProgressDrawable(progressBar);
			progressBar.setId(progressBarId);
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 4);
			barParams.setMargins(0, dpToPx(12), 0, dpToPx(12));
			barParams.addRule(RelativeLayout.BELOW, progressTextId);
			layout.addView(progressBar, barParams);

			TextView textView2 = new TextView(context);
			textView2.setText("请确保身份证保持原位,不要移动!");
			textView2.setTextSize(14.0f);
			textView2.setTextColor(Color.WHITE);
			textView2.setId(hintTextId);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW, progressBarId);
			layout.addView(textView2, p);

			LinearLayout progressViewBottom = getProgressViewBottom();
			RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomParams.setMargins(dpToPx(3), dpToPx(10), 0, 0);
			bottomParams.addRule(RelativeLayout.BELOW, hintTextId);
			layout.addView(progressViewBottom, bottomParams);

			progressLayout = layout;
		}
		return progressLayout;
	}

	/**
	 * Builds the error panel once and caches it. The panel starts GONE, so it appears only after
	 * showError.
	 */
	public View getErrorView() {
		if (errorLayout == null) {
			RelativeLayout layout = new RelativeLayout(context);
			ImageView imageView = new ImageView(context);
			// A fresh id is generated for the warning image so the message text can be placed
			// BELOW it.
			imageView.setId(DrawableUtil.generateViewId());
			Drawable drawable = DrawableUtil.loadDrawableFromAssets(context,
					"cmcc/ic_warning.png");
			imageView.setImageDrawable(drawable);
			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
					dpToPx(120), dpToPx(120));
			rParams.setMargins(0, dpToPx(35), 0, 0);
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
			rParams.setMargins(0, dpToPx(22), 0, 0);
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
					// Retry returns to the waiting panel. It then repaints the error panel's
					// grandparent (error panel, then this view, then its container) with the green
					// gradient, as ReadPageLayout.restartReading does.
					showWaiting();
					View parent = (View) getErrorView().getParent()
							.getParent();
					DrawableUtil.setBackgroundCompat(parent,
							DrawableUtil.createGreenGradient());
				}
			});
			// The same radius fills all eight entries (x and y for each of the four corners).
			// Because 25dp is half of the 50dp button height, the button is fully rounded at both
			// ends.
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
			errorLayout = layout;
		}
		return errorLayout;
	}

	/**
	 * Makes the view returned by getWaitingView visible and hides the cached error and progress
	 * panels; the getters build those panels if they do not exist yet.
	 */
	public final void showWaiting() {
		getWaitingView().setVisibility(View.VISIBLE);
		getErrorView().setVisibility(View.GONE);
		getProgressView().setVisibility(View.GONE);
	}

	public final void showError() {
		getWaitingView().setVisibility(View.GONE);
		getErrorView().setVisibility(View.VISIBLE);
		getProgressView().setVisibility(View.GONE);
	}

	/**
	 * Builds a new row and reassigns percentText on every call, so it must be called only from
	 * getProgressView's one-time build; otherwise percentText would point at a view that is never
	 * shown.
	 */
	private LinearLayout getProgressViewTop() {
		LinearLayout layout = new LinearLayout(context);
		// BOTTOM gravity lines up the small % sign with the bottom of the 70sp digits instead of
		// centring it.
		layout.setGravity(Gravity.BOTTOM);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		percentText = new TextView(context);
		percentText.setTextSize(70.0f);
		percentText.setTextColor(Color.WHITE);
		percentText.setText("0");
		layout.addView(percentText);

		TextView textView = new TextView(context);
		textView.setText("%");
		textView.setTextSize(20.0f);
		textView.setTextColor(Color.WHITE);
		layout.addView(textView);
		return layout;
	}

	/**
	 * Builds the row shown under the hint: a 5x10dp indicator icon and a label, 10dp to its right,
	 * that opens the reading tips through Sdk.showReadingTips.
	 */
	private LinearLayout getProgressViewBottom() {
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ImageView imageView = new ImageView(context);
		imageView.setId(bottomIconId);
		Drawable drawable = DrawableUtil.loadDrawableFromAssets(context,
				"cmcc/ic_indicator_white.png");
		DrawableUtil.setBackgroundCompat(imageView, drawable);
		layout.addView(imageView, new ViewGroup.LayoutParams(dpToPx(5),
				dpToPx(10)));
		TextView textView = new TextView(context);
		textView.setText("读取窍门");
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(14.0f);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Sdk.showReadingTips(context);
			}
		});
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.setMargins(dpToPx(10), 0, 0, 0);
		layout.addView(textView, llParams);
		return layout;
	}

	/**
	 * Each subclass supplies the idle panel; showWaiting and showError call this on every switch.
	 */
	public abstract View getWaitingView();

	/**
	 * Converts through DrawableUtil using the stored context.
	 */
	public int dpToPx(int dip) {
		return DrawableUtil.dpToPx(dip, context);
	}

	/**
	 * The start button in WaitView calls onRetry.
	 */
	public interface ReadCallback {
		void onRetry();
	}
}
