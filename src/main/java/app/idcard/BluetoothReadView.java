/*
 * Builds the Bluetooth reader page out of four stacked panels: error, waiting, progress and a
 * device search list. Picking a reader in the list stores its address and name through Sdk and
 * switches to the waiting panel. That panel's start button then calls callback.onRetry, and both
 * re-search links call activity.showSearching. Each panel getter builds its panel lazily and
 * caches it, so the constructor and every show method work on the same views. The device list
 * shares one DeviceAdapter with the activity through activity.adapter. The show methods also paint
 * the page's grandparent view, green for normal states and orange for errors.
 */
package app.idcard;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.cm10085.Sdk;
import com.jalnovia.cm10085.nfc.BluetoothActivity;
import com.jalnovia.cm10085.nfc.DeviceAdapter;

import util.DrawableUtil;

/**
 * Four full-size panels (error, waiting, progress, search) are stacked in this page. The show*
 * methods toggle their visibility so only one is visible at a time.
 */
public final class BluetoothReadView extends ReadBaseView {
    /**
     * These ids are generated once, when the class loads, so every instance uses the same values.
     * They are public so other classes can find the status text, search icon, re-search control
     * and paired label with findViewById.
     */
    public static final int statusTextId = DrawableUtil.generateViewId();
    public static final int searchIconId = DrawableUtil.generateViewId();
    public static final int searchAgainButtonId = DrawableUtil.generateViewId();
    public static final int pairedLabelId = DrawableUtil.generateViewId();
    /**
     * Both fields stay null until their getter first runs. After that, the getter returns the
     * stored instance.
     */
    private View searchView;
    private View waitingView;
    /**
     * This field is package-visible. ConfirmListener reaches the hosting activity through it to
     * finish the screen.
     */
    BluetoothActivity activity;
    ReadBaseView.ReadCallback callback;

    public BluetoothReadView(BluetoothActivity activity, ReadBaseView.ReadCallback callback) {
        // The activity is passed up as the Context. dpToPx later reads it back through
        // getContext().
        super(activity);
        this.activity = activity;
        // getErrorView and getProgressView come from ReadBaseView. getWaitingView and
        // getSearchView are the lazy builders below, so these calls create those two panels.
        addView(getErrorView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(getWaitingView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(getProgressView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(getSearchView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // callback is assigned after the waiting view's button listener is built. The listener
        // reads the field at click time, so this works as long as no click arrives during
        // construction.
        this.callback = callback;
    }

    @Override
    public final View getWaitingView() {
        // The panel is built once and cached. The constructor and the show methods all call this
        // method and get the same instance.
        if (waitingView == null) {
            // A RelativeLayout is used so each child can be anchored BELOW the previous one by its
            // generated id. The panel gets 20dp side padding and asks for a 324dp height.
            waitingView = new RelativeLayout(activity);
            ((ViewGroup) waitingView).setPadding(dpToPx(20), 0, dpToPx(20), 0);
            waitingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(324)));

            // The animation is drawn as the view's background and cycles through three asset
            // frames.
            ImageView animationView = new ImageView(activity);
            animationView.setId(DrawableUtil.generateViewId());
            DrawableUtil.setBackgroundCompat(animationView, DrawableUtil.createFrameAnimation
                    (activity, new String[]{"cmcc/bt_img00.png", "cmcc/bt_img01.png", "cmcc/bt_img02.png"}));
            // The animation is 226×148dp, sits 10dp below the top and is centred horizontally.
            RelativeLayout.LayoutParams rl0 = new RelativeLayout.LayoutParams(dpToPx(226),
                    dpToPx(148));
            rl0.setMargins(0, dpToPx(10), 0, 0);
            rl0.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((ViewGroup) waitingView).addView(animationView, rl0);
            // A frame animation has to be started explicitly. This cast relies on
            // createFrameAnimation returning an AnimationDrawable.
            AnimationDrawable animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();

            // The stack under the animation runs: paired-device row, divider, tips text. Each item
            // is anchored BELOW the one before it.
            View pairedDeviceItem = getPairedDeviceModule();
            // This fresh id exists only so the divider can be anchored BELOW the row.
            pairedDeviceItem.setId(DrawableUtil.generateViewId());
            RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl1.setMargins(0,0,0, dpToPx(8));
            rl1.addRule(RelativeLayout.BELOW, animationView.getId());
            ((ViewGroup) waitingView).addView(pairedDeviceItem, rl1);

            View delimiter = new View(activity);
            delimiter.setId(DrawableUtil.generateViewId());
            // The colour is in ARGB form: white with alpha 0x33, which is 51 of 255 (about 20%
            // opaque).
            delimiter.setBackgroundColor(Color.parseColor("#33ffffff"));
            // The height of 4 is raw pixels, not dp.
            RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 4);
            rl2.addRule(RelativeLayout.BELOW, pairedDeviceItem.getId());
            ((ViewGroup) waitingView).addView(delimiter, rl2);

            TextView tipsView = new TextView(activity);
            // This adds 12dp of extra space between lines. The multiplier of 1 leaves the base
            // line height unchanged.
            tipsView.setLineSpacing(dpToPx(12), 1);
            tipsView.setTextSize(14);
            tipsView.setTextColor(Color.WHITE);
            tipsView.setText("请确保手机和读头蓝牙保持开启状态\n并将身份证置于读取区域");
            RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rl3.setMargins(0, dpToPx(14), 0, 0);
            rl3.addRule(RelativeLayout.BELOW, delimiter.getId());
            ((ViewGroup) waitingView).addView(tipsView, rl3);

            // The start button is anchored to the panel's bottom edge rather than to the stack
            // above it. It is 200×50dp, centred, with a 20dp bottom margin.
            Button button = new Button(activity);
            button.setTextSize(20);
            button.setTextColor(Color.WHITE);
            button.setText("开始读取身份证");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The only thing this click does is the retry through the callback that the
                    // constructor stores.
                    callback.onRetry();
                }
            });
            int radius = dpToPx(25);
            // Eight values give an x and a y radius for each of the four corners. A 25dp radius on
            // a 50dp-high button gives fully rounded ends.
            float[] radii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
            DrawableUtil.setBackgroundCompat(button, DrawableUtil.createPressedDrawable(dpToPx(1), radii));
            RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(dpToPx(200),
                    dpToPx(50));
            rl4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl4.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl4.setMargins(0, 0, 0, dpToPx(20));
            ((ViewGroup) waitingView).addView(button, rl4);
        }
        return waitingView;
    }

    /**
     * Builds a vertical panel: a 60dp header, a 1px cyan line, then the device list filling the
     * rest. The panel is built once, and later calls return the stored panel.
     */
    public final View getSearchView() {
        if (searchView == null) {
            searchView = new LinearLayout(activity);
            ((ViewGroup) searchView).setPadding(dpToPx(20), 0, dpToPx(20), 0);
            ((LinearLayout) searchView).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) searchView).setGravity(Gravity.CENTER_VERTICAL);
            ((LinearLayout) searchView).addView(getSearchViewHeader(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
            // The 1px line uses the same colour as the list dividers, so the header edge matches
            // the rows.
            View view = new View(activity);
            view.setId(DrawableUtil.generateViewId());
            view.setBackgroundColor(Color.parseColor("#6ddfff"));
            ((LinearLayout) searchView).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
            ListView listView = new ListView(activity);
            ((LinearLayout) searchView).addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // A new adapter is created each time the search view is built and stored on activity,
            // so the list and the activity share one instance.
            activity.adapter = new DeviceAdapter(activity);
            // The listener captures this local variable. Each click therefore reads from the
            // adapter created here, even if activity.adapter is replaced later.
            BaseAdapter adapter = activity.adapter;
            listView.setDivider(new ColorDrawable(Color.parseColor("#6ddfff")));
            listView.setCacheColorHint(Color.TRANSPARENT);
            listView.setDividerHeight(1);
            listView.setSelector(DrawableUtil.createDefaultRoundRectSelector("#00000000", "#33ffffff",null));
            listView.setAdapter(adapter);
            // Zero-width dividers would hide the row separators, so the height is set to 1px after
            // the divider drawable.
            listView.setVerticalScrollBarEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Device discovery is stopped as soon as a device is picked.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // Entries read "name(address)"
                    String entry = (String) adapter.getItem(i);
                    // For an entry like "Reader(00:11:22:33:44:55)", this gives the address
                    // "00:11:22:33:44:55" and the name "Reader". lastIndexOf splits at the final
                    // "(", so a name that itself contains parentheses stays whole. Each entry must
                    // contain "(" and end with ")". Without "(", the name substring(0, -1) throws.
                    String address = entry.substring(entry.lastIndexOf("(") + 1, entry.length() - 1);
                    // Sdk stores both values in SharedPreferences under lastBTMac and lastBTName.
                    // They outlive this screen and are what getDeviceAddress and the paired label
                    // read.
                    Sdk.setDeviceAddress(address);
                    Sdk.setDeviceName(entry.substring(0, entry.lastIndexOf("(")));
                    showWaitingView();
                    // The label is looked up through activity.helper's waiting view. It only
                    // updates if that view holds a child with pairedLabelId.
                    TextView textView = (TextView) activity.helper.getWaitingView().findViewById(pairedLabelId);
                    StringBuilder sb = new StringBuilder("配对设备：");
                    // SharedPreferences.apply updates the in-memory copy at once. getDeviceName
                    // therefore already returns the name stored two lines above.
                    sb.append(Sdk.getDeviceName());
                    textView.setText(sb.toString());
                }
            });
        }
        return searchView;
    }

    /**
     * Only the search panel is shown. The background is set on the page's grandparent, so the page
     * must be attached two levels deep, or getParent() returns null and this throws.
     */
    public final void showSearchView() {
        getWaitingView().setVisibility(View.GONE);
        getErrorView().setVisibility(View.GONE);
        getProgressView().setVisibility(View.GONE);
        getSearchView().setVisibility(View.VISIBLE);
        View parent = (View)getSearchView().getParent().getParent();
        // The same grandparent gets an orange gradient in showErrorView and a green one again in
        // RetryListener.
        DrawableUtil.setBackgroundCompat(parent, DrawableUtil.createGreenGradient());
    }

    /**
     * Like showWaiting and showError, which cannot reach the search panel, each also hides it.
     */
    public final void showWaitingView() {
        showWaiting();
        getSearchView().setVisibility(View.GONE);
    }

    public final void showErrorState() {
        showError();
        getSearchView().setVisibility(View.GONE);
    }

    /**
     * This row holds an indicator, the paired-device label and a re-search link.
     */
    private View getPairedDeviceModule() {
        // Builds a horizontal row, centred vertically. Its width is shared by weight: the
        // indicator and the re-search text take 0, and the label takes 1.
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView imageView = new ImageView(activity);
        imageView.setId(DrawableUtil.generateViewId());
        DrawableUtil.setBackgroundCompat(imageView, DrawableUtil.loadDrawableFromAssets(activity, "cmcc/ic_indicator_white.png"));
        // The indicator is 5×10dp, with 3dp on its left and 12dp on its right.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(5),
                dpToPx(10));
        layoutParams.setMargins(dpToPx(3), 0, dpToPx(12), 0);
        layoutParams.weight = 0;
        linearLayout.addView(imageView, layoutParams);
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        // Every row built here gets the same fixed id, and findViewById returns the first match.
        // The onItemClick lookup relies on the waiting panel holding a single such row.
        textView.setId(pairedLabelId);
        StringBuilder sb = new StringBuilder("配对设备：");
        // The label shows the device name at the moment the row is built. Picking a list item
        // refreshes it.
        sb.append(Sdk.getDeviceName());
        textView.setText(sb.toString());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label takes weight 1 and its neighbours take 0, so the label gets all spare width
        // and the re-search text is pushed to the right edge.
        layoutParams2.weight = 1;
        linearLayout.addView(textView, layoutParams2);

        TextView textView2 = new TextView(activity);
        textView2.setTextColor(Color.WHITE);
        textView2.setTextSize(14);
        textView2.setText("重搜蓝牙设备");
        textView2.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // This link and the header's 重搜 control both call the same activity method.
                activity.showSearching();
            }
        });
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.weight = 0;
        linearLayout.addView(textView2, layoutParams3);
        return linearLayout;
    }

    /**
     * Builds the search panel's header. The spinning icon sits at the left, the status text sits
     * right of it, and the re-search control sits at the right edge. The caller sets the header
     * height to 60dp.
     */
    private View getSearchViewHeader() {
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setId(DrawableUtil.generateViewId());
        rl.setGravity(Gravity.CENTER_VERTICAL);
        ImageView searchImg = new ImageView(activity);
        searchImg.setId(searchIconId);
        DrawableUtil.setBackgroundCompat(searchImg, DrawableUtil.loadDrawableFromAssets(activity, "cmcc/bt_searching.png"));
        // The rotation from createRotateAnimation is attached with setAnimation rather than
        // started here.
        searchImg.setAnimation(DrawableUtil.createRotateAnimation());
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(dpToPx(35),
                dpToPx(35));
        params0.rightMargin = dpToPx(12);
        rl.addView(searchImg, params0);

        TextView statusView = new TextView(activity);
        statusView.setText("正在搜索蓝牙设备");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER_VERTICAL);
        statusView.setId(statusTextId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // searchImg's id is the class-wide searchIconId. The two rules sets below both anchor to
        // it.
        int anchorId = searchImg.getId();
        // The status text is vertically bounded by the 35dp icon.
        params.addRule(RelativeLayout.RIGHT_OF, anchorId);
        params.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        rl.addView(statusView, params);

        TextView view = new TextView(activity);
        view.setText("重搜");
        view.setId(searchAgainButtonId);
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                activity.showSearching();
            }
        });
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The re-search control sits at the right edge and shares the icon's top and bottom, so it
        // lines up with the status text.
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        params2.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        rl.addView(view, params2);
        return rl;
    }

    /**
     * This sets the error panel's text and button. setOnClickListener replaces the previous
     * listener, so calling this again does not stack handlers.
     */
    public final void showErrorView() {
        // showErrorState runs first, so the error panel is visible and the search panel hidden
        // before the text and button change. errorViewId and retryButtonId are ids from
        // ReadBaseView.
        showErrorState();
        ((TextView) getErrorView().findViewById(errorViewId)).setText("系统检测到您未开启蓝牙\n请开启蓝牙连接读头");
        Button btn = (Button) getErrorView().findViewById(retryButtonId);
        btn.setText("去开启蓝牙");
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This string is the value of BluetoothAdapter.ACTION_REQUEST_ENABLE. Request code
                // 0 is returned to activity's onActivityResult.
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                activity.startActivityForResult(intent, 0);
            }
        });
        // The grandparent is the same view that showSearchView paints green. Orange marks the
        // Bluetooth-off error.
        View parent = (View) getSearchView().getParent().getParent();
        DrawableUtil.setBackgroundCompat(parent, DrawableUtil.createOrangeGradient());
    }

    /**
     * This overrides ReadBaseView's converter. It converts through DrawableUtil with this view's
     * context, so the result follows that context's display density.
     */
    @Override
    public final int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }
}
