/*
 * Shows a dialog in which the user picks how the ID card is read: the phone's NFC, a Bluetooth
 * reader or an OTG reader, and for the two external readers one of up to three vendor buttons.
 * onCreate builds the whole tree in code, then restores the stored choice from Sdk.getReadMode and
 * Sdk.getReaderVendor. selectReadMode keeps one row selected at a time, and selectCarrier keeps
 * the same vendor selected in both vendor groups. Confirm writes the choice back to Sdk, notifies
 * OnConfirmListener and closes the dialog. Cancel closes it and finishes the host activity when
 * that activity is an SMRZInitActivity.
 */
package app.idcard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.SMRZInitActivity;
import com.jalnovia.cm10085.Sdk;
import util.DrawableUtil;

public final class NfcReadDialog extends Dialog {
    /**
     * Generated once when the class loads; selectReadMode finds the row icons and hint texts again
     * by these ids, searching inside each row.
     */
    private static final int nfcViewId = DrawableUtil.generateViewId();
    private static final int bluetoothViewId = DrawableUtil.generateViewId();
    private static final int otgViewId = DrawableUtil.generateViewId();
    private static final int bluetoothHintId = DrawableUtil.generateViewId();
    private static final int otgHintId = DrawableUtil.generateViewId();
    /**
     * Row containers; selectReadMode sets their selected state, and the confirm handler reads it
     * back to get the read mode.
     */
    LinearLayout nfcOption, bluetoothOption;
    private LinearLayout otgOption;
    Context context;
    /** 是否显示第三个读头厂商按钮 */
    boolean showThirdCarrier = true;
    /**
     * Tag of the chosen vendor button, 10016 to 10018; it starts at 0, which matches no branch of
     * selectCarrier.
     */
    private int selectedCarrier;
    /**
     * Must be non-null: the confirm handler calls it without a check.
     */
    OnConfirmListener listener;

    public NfcReadDialog(final Context context, final OnConfirmListener listener) {
        super(context);
        this.context = context;
        // Back presses and outside taps cannot close the dialog, so only the cancel and confirm
        // buttons end it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.listener = listener;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which runs at
        // the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(DrawableUtil.createGreenGradient());
        final LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        nfcOption = new LinearLayout(context);
        // Row tags encode the read mode as Sdk read mode plus 10011. The NFC and Bluetooth rows
        // pass their own tag to selectReadMode, while the OTG row has no tag and passes 10013
        // directly.
        nfcOption.setTag(10011);
        nfcOption.setClickable(true);
        nfcOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectReadMode((Integer) v.getTag());
            }
        });
        DrawableUtil.setBackgroundCompat(nfcOption, DrawableUtil.createDefaultRoundRectSelector("#ffffff", "#e5f7fa", "#ffffff"));
        nfcOption.setOrientation(LinearLayout.HORIZONTAL);
        nfcOption.setGravity(Gravity.CENTER_VERTICAL);
        nfcOption.setPadding(dp(10), 0, 0, 0);
        final ImageView nfcIcon = new ImageView(context);
        nfcIcon.setId(nfcViewId);
        DrawableUtil.setBackgroundCompat(nfcIcon, DrawableUtil.createButtonBackground(context, "cmcc/ic_nfc_nor.png", "cmcc/ic_nfc_pre.png", "cmcc/ic_nfc_pre.png"));
        nfcOption.addView(nfcIcon, new LinearLayout.LayoutParams(dp(50), dp(50)));
        TextView optionDes = new TextView(context);
        optionDes.setText("手机内置NFC");
        optionDes.setTextSize(16.0F);
        optionDes.setTextColor(0xFF4A5562);
        nfcOption.addView(optionDes);
        bluetoothOption = new LinearLayout(context);
        bluetoothOption.setTag(10012);
        bluetoothOption.setOrientation(LinearLayout.VERTICAL);
        DrawableUtil.setBackgroundCompat(bluetoothOption, DrawableUtil.createDefaultRoundRectSelector("#ffffff", "#e5f7fa", "#ffffff"));
        bluetoothOption.setClickable(true);
        final LinearLayout optionRoot = new LinearLayout(context);
        optionRoot.setOrientation(LinearLayout.HORIZONTAL);
        optionRoot.setGravity(Gravity.CENTER_VERTICAL);
        optionRoot.setPadding(dp(10), 0, 0, 0);
        final ImageView bluetoothIcon = new ImageView(context);
        bluetoothIcon.setId(bluetoothViewId);
        DrawableUtil.setBackgroundCompat(bluetoothIcon, DrawableUtil.createButtonBackground(context, "cmcc/ic_bt_nor.png", "cmcc/ic_bt_pre.png", null));
        optionRoot.addView(bluetoothIcon, new RelativeLayout.LayoutParams(dp(50), dp(50)));

        LinearLayout optionDesL = new LinearLayout(context);
        optionDesL.setGravity(Gravity.CENTER_VERTICAL);
        optionDesL.setOrientation(LinearLayout.VERTICAL);
        optionDes = new TextView(context);
        optionDes.setText("蓝牙接入读头");
        optionDes.setTextSize(16.0F);
        optionDes.setTextColor(DrawableUtil.createTextColorStateList(0xFF00b2ca));
        final TextView bluetoothHint = new TextView(context);
        bluetoothHint.setText("");
        bluetoothHint.setId(bluetoothHintId);
        bluetoothHint.setTextSize(11.0F);
        // Hidden until selectReadMode picks Bluetooth.
        bluetoothHint.setVisibility(View.GONE);
        bluetoothHint.setTextColor(DrawableUtil.createTextColorStateList(0xFF00b2ca));
        LinearLayout.LayoutParams bluetoothHintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bluetoothHintParams.topMargin = dp(10);
        optionDesL.addView(optionDes);
        optionDesL.addView(bluetoothHint, bluetoothHintParams);
        optionRoot.addView(optionDesL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bluetoothOption.addView(optionRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));

        int radius = dp(15);
        // Eight equal values, an x and a y radius for each corner in the form Android
        // corner-radius arrays take, so every corner of a vendor button rounds by 15dp.
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        LinearLayout.LayoutParams bluetoothCarrierParams = new LinearLayout.LayoutParams(dp(70), dp(30));
        bluetoothCarrierParams.gravity = Gravity.CENTER;
        // In the three-button layout the buttons keep a fixed 70x30dp size and only the middle one
        // has 9dp side margins: 3 × 70 + 2 × 9 = 228dp across, plus 32dp of group padding.
        LinearLayout.LayoutParams bluetoothCarrierParams2 = new LinearLayout.LayoutParams(dp(70), dp(30));
        bluetoothCarrierParams2.setMargins(dp(9), 0, dp(9), 0);
        bluetoothCarrierParams2.gravity = Gravity.CENTER;
        ColorStateList btColor = DrawableUtil.createTextColorStateList(0xffffffff);
        LinearLayout.LayoutParams bluetoothCarrierACParams = new LinearLayout.LayoutParams(dp(70), dp(30));
        // Weight 1 with 20dp side margins lets the two remaining buttons split the row width
        // equally when the third vendor is hidden.
        bluetoothCarrierACParams.weight = 1;
        bluetoothCarrierACParams.setMargins(dp(20), 0, dp(20), 0);
        bluetoothCarrierACParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout bluetoothCarrierGroup = new LinearLayout(context);
        bluetoothCarrierGroup.setOrientation(LinearLayout.HORIZONTAL);
        bluetoothCarrierGroup.setPadding(dp(16), 0, dp(16), 0);

        Button carrierBtn = new Button(context);
        carrierBtn.setText("亿数");
        carrierBtn.setTextColor(btColor);
        carrierBtn.setTextSize(16.0F);
        carrierBtn.setPadding(1, 1, 1, 1);
        // Vendor tags 10016, 10017 and 10018 stand for Sdk reader vendor 0, 1 and 2. The OTG group
        // reuses the same tags, so every lookup must be scoped to one row, as selectCarrier does.
        carrierBtn.setTag(10016);
        DrawableUtil.setBackgroundCompat(carrierBtn, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));

        Button carrierBtn2 = new Button(context);
        carrierBtn2.setText("信通");
        carrierBtn2.setTextColor(btColor);
        carrierBtn2.setTextSize(16.0F);
        carrierBtn2.setPadding(1, 1, 1, 1);
        carrierBtn2.setTag(10017);
        DrawableUtil.setBackgroundCompat(carrierBtn2, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));

        Button carrierBtn3 = new Button(context);
        carrierBtn3.setText("森锐");
        carrierBtn3.setTextColor(btColor);
        carrierBtn3.setTextSize(16.0F);
        carrierBtn3.setPadding(1, 1, 1, 1);
        carrierBtn3.setTag(10018);
        DrawableUtil.setBackgroundCompat(carrierBtn3, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));

        // The group is laid out once, here, from showThirdCarrier; changing the flag afterwards
        // does not rebuild the buttons.
        if (!showThirdCarrier) {
            bluetoothCarrierGroup.addView(carrierBtn, bluetoothCarrierACParams);
            bluetoothCarrierGroup.addView(carrierBtn2, bluetoothCarrierACParams);
        } else {
            bluetoothCarrierGroup.addView(carrierBtn, bluetoothCarrierParams);
            bluetoothCarrierGroup.addView(carrierBtn2, bluetoothCarrierParams2);
            bluetoothCarrierGroup.addView(carrierBtn3, bluetoothCarrierParams);
            carrierBtn3.setVisibility(View.VISIBLE);
        }
        bluetoothCarrierGroup.setVisibility(View.GONE);
        // selectReadMode finds this group by tag 10014; it starts hidden and is shown only while
        // Bluetooth is chosen.
        bluetoothCarrierGroup.setTag(10014);
        bluetoothOption.addView(bluetoothCarrierGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));


        bluetoothOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectReadMode((Integer) v.getTag());
            }
        });
        // One handler serves all three buttons because each passes its own tag to selectCarrier.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectCarrier((Integer) v.getTag());
            }
        };
        carrierBtn.setOnClickListener(l);
        carrierBtn2.setOnClickListener(l);
        carrierBtn3.setOnClickListener(l);

        otgOption = new LinearLayout(context);
        otgOption.setClickable(true);
        otgOption.setOrientation(LinearLayout.VERTICAL);
        DrawableUtil.setBackgroundCompat(otgOption, DrawableUtil.createDefaultRoundRectSelector("#ffffff", "#e5f7fa", "#ffffff"));
        LinearLayout optionRoot2 = new LinearLayout(context);
        optionRoot2.setOrientation(LinearLayout.HORIZONTAL);
        optionRoot2.setGravity(Gravity.CENTER_VERTICAL);
        optionRoot2.setPadding(dp(10), 0, 0, 0);
        final ImageView otgIcon = new ImageView(context);
        otgIcon.setId(otgViewId);
        DrawableUtil.setBackgroundCompat(otgIcon, DrawableUtil.createButtonBackground(context, "cmcc/ic_otg_nor.png", "cmcc/ic_otg_pre.png", null));
        optionRoot2.addView(otgIcon, new LinearLayout.LayoutParams(dp(50), dp(50)));

        LinearLayout optionDesL2 = new LinearLayout(context);
        optionDesL2.setGravity(Gravity.CENTER_VERTICAL);
        optionDesL2.setOrientation(LinearLayout.VERTICAL);
        TextView optionDes2 = new TextView(context);
        optionDes2.setText("OTG接入读头");
        optionDes2.setTextSize(16.0F);
        optionDes2.setTextColor(DrawableUtil.createTextColorStateList(0xFF00b2ca));

        final TextView otgHint = new TextView(context);
        otgHint.setText("");
        otgHint.setId(otgHintId);
        otgHint.setVisibility(View.GONE);

        otgHint.setTextSize(11.0F);
        otgHint.setTextColor(DrawableUtil.createTextColorStateList(0xFF00b2ca));
        LinearLayout.LayoutParams otgHintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        otgHintParams.topMargin = dp(10);
        optionDesL2.addView(optionDes2);
        optionDesL2.addView(otgHint, otgHintParams);
        optionRoot2.addView(optionDesL2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        otgOption.addView(optionRoot2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));
        radius = dp(15);
        outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        LinearLayout.LayoutParams otgCarrierParams = new LinearLayout.LayoutParams(dp(70), dp(30));
        // Unlike the Bluetooth group, all three OTG parameter sets carry weight 1, so these
        // buttons stretch with the row instead of keeping 70dp.
        otgCarrierParams.weight = 1;
        otgCarrierParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams otgCarrierParams2 = new LinearLayout.LayoutParams(dp(70), dp(30));
        otgCarrierParams2.weight = 1;
        otgCarrierParams2.setMargins(dp(9), 0, dp(9), 0);
        otgCarrierParams2.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams otgCarrierParams3 = new LinearLayout.LayoutParams(dp(70), dp(30));
        otgCarrierParams3.weight = 1;
        otgCarrierParams3.setMargins(dp(20), 0, dp(20), 0);
        otgCarrierParams3.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout otgGroup = new LinearLayout(context);
        otgGroup.setOrientation(LinearLayout.HORIZONTAL);
        otgGroup.setGravity(Gravity.CENTER_VERTICAL);
        otgGroup.setPadding(dp(16), 0, dp(16), 0);
        Button carrierBtn4 = new Button(context);
        carrierBtn4.setPadding(1, 1, 1, 1);
        carrierBtn4.setText("亿数");
        carrierBtn4.setTextColor(DrawableUtil.createTextColorStateList(0xFFFFFFFF));
        carrierBtn4.setTextSize(16.0F);
        // This initial selection is overwritten when selectCarrier runs at the end of onCreate.
        carrierBtn4.setSelected(true);
        carrierBtn4.setTag(10016);
        DrawableUtil.setBackgroundCompat(carrierBtn4, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));

        Button carrierBtn5 = new Button(context);
        carrierBtn5.setText("信通");
        carrierBtn5.setPadding(1, 1, 1, 1);
        carrierBtn5.setTextColor(DrawableUtil.createTextColorStateList(0xFFFFFFFF));
        carrierBtn5.setTextSize(16.0F);
        carrierBtn5.setTag(10017);
        DrawableUtil.setBackgroundCompat(carrierBtn5, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));

        Button carrierBtn6 = new Button(context);
        carrierBtn6.setText("森锐");
        carrierBtn6.setPadding(1, 1, 1, 1);
        carrierBtn6.setTextColor(DrawableUtil.createTextColorStateList(0xFFFFFFFF));
        carrierBtn6.setTextSize(16.0F);
        carrierBtn6.setTag(10018);
        DrawableUtil.setBackgroundCompat(carrierBtn6, DrawableUtil.createRoundRectSelector("#ffffff", "#00b2ca", "#00b2ca", outerR));
        if (!showThirdCarrier) {
            otgGroup.addView(carrierBtn4, otgCarrierParams3);
            otgGroup.addView(carrierBtn5, otgCarrierParams3);
        } else {
            otgGroup.addView(carrierBtn4, otgCarrierParams);
            otgGroup.addView(carrierBtn5, otgCarrierParams2);
            otgGroup.addView(carrierBtn6, otgCarrierParams);
        }
        otgGroup.setVisibility(View.GONE);
        // selectReadMode finds this group by tag 10015.
        otgGroup.setTag(10015);
        otgOption.addView(otgGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));

        View.OnClickListener l2 = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectCarrier((Integer) v.getTag());
            }
        };
        carrierBtn4.setOnClickListener(l2);
        carrierBtn5.setOnClickListener(l2);
        carrierBtn6.setOnClickListener(l2);
        otgOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectReadMode(10013);
            }
        });

        LinearLayout titleView = new LinearLayout(context);
        titleView.setBackgroundColor(0xFF00b2ca);
        TextView titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setText("选择读取身份证方式");
        titleTextView.setTextColor(0xFF4A5562);
        titleTextView.setTextSize(16.0F);
        titleTextView.setBackgroundColor(0xFFffffff);
        titleTextView.setPadding(dp(20), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        // The 2dp left margin lets the teal background of titleView show as a thin strip beside
        // the white title text.
        titleParams.setMargins(dp(2), 0, 0, 0);
        titleView.addView(titleTextView, titleParams);
        rootLayout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        rootLayout.addView(nfcOption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));
        rootLayout.addView(bluetoothOption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(otgOption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonGroup = new LinearLayout(context);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(dp(130), dp(50));
        Button button = new Button(context);
        button.setGravity(Gravity.CENTER);
        button.setText("取消");
        button.setTextSize(16);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();//关闭对话框
                // For any other host context only the dialog closes and the activity behind it
                // stays open.
                if (context instanceof SMRZInitActivity) {
                    ((SMRZInitActivity) context).finish();
                }
            }
        });
        button.setTextColor(0xFF4A5562);
        DrawableUtil.setBackgroundCompat(button, DrawableUtil.createDefaultRoundRectSelector("#ffededed", "#ccededed", "#ccededed"));
        buttonGroup.addView(button, btnParams);
        button = new Button(context);
        button.setGravity(Gravity.CENTER);
        button.setText("确定");
        button.setTextSize(16);
        button.setTextColor(0xFFffffff);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Maps the selected row back to Sdk's read mode: NFC gives 0, Bluetooth 1, and
                // anything else 2, so OTG is also the result if no row is selected.
                final int readMode = nfcOption.isSelected() ? 0 : bluetoothOption.isSelected() ? 1 : 2;
                Sdk.setReadMode(readMode);
                // The vendor is read only from the Bluetooth group; that is enough because every
                // branch of selectCarrier sets both groups alike.
                View carrier1 = bluetoothOption.findViewWithTag(10016);
                View carrier2 = bluetoothOption.findViewWithTag(10017);
                // Stored as 0 亿数, 1 信通, 2 森锐, the scale Sdk.getReaderVendor returns.
                int vendor = 0;
                // Example with three vendors: first unselected and second selected gives 1, and
                // neither selected gives 2. With two vendors, neither selected falls back to 0.
                if (showThirdCarrier) {
                    if (!carrier1.isSelected()) {
                        vendor = carrier2.isSelected() ? 1 : 2;
                    }
                } else if (!carrier1.isSelected()) {
                    vendor = carrier2.isSelected() ? 1 : 0;
                }
                Sdk.setReaderVendor(vendor);
                //非NFC读取方式
                if (readMode != 0) {
                    // Runs for both Bluetooth and OTG, after the mode and vendor are already
                    // stored.
                    Sdk.onExternalReaderSelected();
                }
                // The listener runs before dismiss and after Sdk has been updated, so it can read
                // the new mode and vendor.
                listener.onConfirm();
                dismiss();
            }
        });
        DrawableUtil.setBackgroundCompat(button, DrawableUtil.createDefaultRoundRectSelector("#ff00b2ca", "#cc00b2ca", "#cc00b2ca"));
        buttonGroup.addView(button, btnParams);
        rootLayout.addView(buttonGroup);
        setContentView(rootLayout);
        // Sdk read mode 0, 1 or 2 becomes 10011, 10012 or 10013; any other value matches no branch
        // of selectReadMode and leaves every row unselected.
        selectReadMode(Sdk.getReadMode() + 10011);

        //根据读头厂商设置选中

        switch (Sdk.getReaderVendor()) {
            // Reader vendor 0, 1 or 2 maps to tags 10016, 10017 or 10018; an unknown value falls
            // back to the first button.
            case 0:
                this.selectedCarrier = 10016;
                break;
            case 1:
                this.selectedCarrier = 10017;
                break;
            case 2:
                this.selectedCarrier = 10018;
                break;
            default:
                this.selectedCarrier = 10016;
                break;
        }


        // Must come after selectReadMode above. Selecting a row resets the vendor buttons inside
        // it, and that call's own selectCarrier used the initial selectedCarrier of 0, which
        // selects nothing.
        selectCarrier(selectedCarrier);
    }

    /**
     * Selects one of the three rows for 10011, 10012 or 10013, marks its icon and shows that row's
     * vendor group and hint while hiding the others; NFC shows no group or hint. Any other value
     * changes nothing. Icons in the other rows are cleared by the row-level setSelected(false),
     * which Android passes down to child views.
     */
    final void selectReadMode(final int readMode) {
        if (readMode == 10011) {
            nfcOption.setSelected(true);
            bluetoothOption.setSelected(false);
            otgOption.setSelected(false);
            nfcOption.findViewById(nfcViewId).setSelected(true);
            bluetoothOption.findViewWithTag(10014).setVisibility(View.GONE);
            otgOption.findViewWithTag(10015).setVisibility(View.GONE);

            bluetoothOption.findViewById(bluetoothHintId).setVisibility(View.GONE);
            otgOption.findViewById(otgHintId).setVisibility(View.GONE);
            // Unselecting a row unselects its vendor buttons too, and 确定 reads the vendor from them.
            selectCarrier(selectedCarrier);
        } else if (readMode == 10012) {
            nfcOption.setSelected(false);
            bluetoothOption.setSelected(true);
            otgOption.setSelected(false);
            bluetoothOption.findViewById(bluetoothViewId).setSelected(true);
            bluetoothOption.findViewWithTag(10014).setVisibility(View.VISIBLE);
            otgOption.findViewWithTag(10015).setVisibility(View.GONE);
            bluetoothOption.findViewById(bluetoothHintId).setVisibility(View.VISIBLE);
            otgOption.findViewById(otgHintId).setVisibility(View.GONE);
            // Needed for the same reason as in the NFC branch: selecting this row has just reset
            // its vendor buttons.
            selectCarrier(selectedCarrier);
        } else if (readMode == 10013) {
            nfcOption.setSelected(false);
            bluetoothOption.setSelected(false);
            otgOption.setSelected(true);
            otgOption.findViewById(otgViewId).setSelected(true);
            otgOption.findViewWithTag(10015).setVisibility(View.VISIBLE);
            bluetoothOption.findViewWithTag(10014).setVisibility(View.GONE);
            bluetoothOption.findViewById(bluetoothHintId).setVisibility(View.GONE);
            otgOption.findViewById(otgHintId).setVisibility(View.VISIBLE);
            selectCarrier(selectedCarrier);
        }
    }

    /**
     * Selects the button with the given tag in both the Bluetooth and OTG groups and clears the
     * others, so the two groups agree. The 10018 buttons are touched only when showThirdCarrier is
     * true. Otherwise they were never added, findViewWithTag would return null and setSelected
     * would throw.
     */
    final void selectCarrier(final int carrier) {
        if (carrier == 10016) {
            bluetoothOption.findViewWithTag(10016).setSelected(true);
            bluetoothOption.findViewWithTag(10017).setSelected(false);
            if (showThirdCarrier) {
                bluetoothOption.findViewWithTag(10018).setSelected(false);
            }
            otgOption.findViewWithTag(10016).setSelected(true);
            otgOption.findViewWithTag(10017).setSelected(false);
            if (showThirdCarrier) {
                otgOption.findViewWithTag(10018).setSelected(false);
            }
        } else if (carrier == 10017) {
            bluetoothOption.findViewWithTag(10016).setSelected(false);
            bluetoothOption.findViewWithTag(10017).setSelected(true);
            if (showThirdCarrier) {
                bluetoothOption.findViewWithTag(10018).setSelected(false);
            }
            otgOption.findViewWithTag(10016).setSelected(false);
            otgOption.findViewWithTag(10017).setSelected(true);
            if (showThirdCarrier) {
                otgOption.findViewWithTag(10018).setSelected(false);
            }
        } else if (carrier == 10018) {
            bluetoothOption.findViewWithTag(10016).setSelected(false);
            bluetoothOption.findViewWithTag(10017).setSelected(false);
            if (showThirdCarrier) {
                bluetoothOption.findViewWithTag(10018).setSelected(true);
            }
            otgOption.findViewWithTag(10016).setSelected(false);
            otgOption.findViewWithTag(10017).setSelected(false);
            if (showThirdCarrier) {
                otgOption.findViewWithTag(10018).setSelected(true);
            }
        }
        // Stored even when the tag matches no branch, so the next selectReadMode re-applies the
        // same value.
        selectedCarrier = carrier;
    }

    /**
     * Every size in this dialog goes through here, so all dimensions scale with screen density.
     */
    private int dp(final int value) {
        return DrawableUtil.dpToPx(value, context);
    }

    /**
     * Callback run when the user confirms, after the choice is stored in Sdk and before the dialog
     * is dismissed.
     */
    public static interface OnConfirmListener {
        /**
         * 确定
         */
        void onConfirm();
    }
}
