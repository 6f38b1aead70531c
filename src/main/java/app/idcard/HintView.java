/*
 * Builds a right-aligned vertical panel that shows the current card-reading mode as an icon and a
 * title, then a thin divider and a tappable row for changing mode. The constructor builds every
 * child, wires the row's click to Sdk.switchReadWay, and ends by calling setReadWay with
 * Sdk.getReadMode(). setReadWay is public and can be called again later to repaint the icon and
 * title, using the fields the constructor fills.
 */
package app.idcard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.Sdk;

import util.DrawableUtil;

public final class HintView extends LinearLayout {
    /**
     * Kept as fields because setReadWay replaces their image and text after construction.
     */
    private ImageView iconView;
    private TextView titleView;
    private Context context;

    public HintView(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.RIGHT);
        setBackgroundColor(Color.WHITE);
        ImageView iconView = new ImageView(this.context);
        // Only a starting image: setReadWay at the end of the constructor swaps it for a single
        // mode asset, and does the same to the title text.
        iconView.setImageDrawable(DrawableUtil.createButtonBackground(this.context,
                "cmcc/ic_nfc_nor.png", "cmcc/ic_nfc_pre.png", null));
        this.iconView = iconView;
        TextView titleView = new TextView(this.context);
        titleView.setTextSize(20);
        titleView.setTextColor(-11905694);
        titleView.setText("手机NFC读取");
        this.titleView = titleView;
        ImageView readModuleDelimiter = new ImageView(this.context);

        readModuleDelimiter.setBackgroundColor(Color.parseColor("#4a5562"));
        ImageView arrow = new ImageView(this.context);
        arrow.setImageDrawable(DrawableUtil.createButtonBackground(this.context,
                "cmcc/ic_indicator_grey.png", "cmcc/ic_indicator_blue.png", null));
        TextView changeModuleText = new TextView(this.context);
        changeModuleText.setTextSize(14);
        changeModuleText.setTextColor(DrawableUtil.createTextColorStateList(-16731446));
        changeModuleText.setText("切换读取方式");
        // The icon box is 90 by 90 dp, with 30 dp above and 5 dp on its right; children are added
        // top to bottom in display order.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dpToPx(90), dpToPx(90));
        params2.setMargins(0, dpToPx(30), dpToPx(5), 0);
        addView(this.iconView, params2);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, dpToPx(8), dpToPx(8), 0);
        addView(this.titleView, params1);
        // A 32 by 1 dp view with a solid background draws the divider line.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(1));
        params3.setMargins(0, dpToPx(13), dpToPx(3), 0);
        addView(readModuleDelimiter, params3);
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        linearLayout.addView(arrow, new LinearLayout.LayoutParams(dpToPx(5), dpToPx(10)));
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.setMargins(dpToPx(8), 0, dpToPx(5), 0);
        linearLayout.addView(changeModuleText, params4);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params5.setMargins(0, dpToPx(13), dpToPx(3), 0);
        addView(linearLayout, params5);
        // The whole row, arrow and text together, is the click target.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Sdk.switchReadWay(HintView.this.context);
            }
        });
        // Must stay last, because it writes to iconView and titleView, which are assigned above.
        setReadWay(Sdk.getReadMode());
    }

    /**
     * Mode 0 gives the NFC title and icon, 1 the Bluetooth pair, and any other value, such as 2 or
     * -1, falls through to the OTG pair.
     */
    public final void setReadWay(int readMode) {
        if (readMode == 0) {
            titleView.setText("手机NFC读取");
            iconView.setImageDrawable(DrawableUtil.loadDrawableFromAssets(context, "cmcc/ic_nfc.png"));
        } else if (readMode == 1) {
            titleView.setText("蓝牙连接读头");
            iconView.setImageDrawable(DrawableUtil.loadDrawableFromAssets(context, "cmcc/ic_bt.png"));
        } else {
            titleView.setText("OTG连接读头");
            iconView.setImageDrawable(DrawableUtil.loadDrawableFromAssets(context, "cmcc/ic_otg.png"));
        }
    }

    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }
}
