/*
 * Builds, in code, a screen of personal identity fields: photo, id number, name, gender, ethnic
 * group, birthday, address, issuer, validity and DN code. The root is a RelativeLayout with three
 * regions. A header holds the title bar and a photo panel. A scroll view holds three panels of
 * labelled values, and a submit button is pinned to the bottom. RelativeLayout rules tie the
 * scroll view to the header above and the button below, so it fills whatever height lies between
 * them. Each panel comes from a getter that builds it on the first call and returns the cached
 * view afterwards. Value views get public static ids so other code can find them; labels get none.
 */
package app.ui.realname;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.DrawableUtil;

public final class RealNameAuthView extends RelativeLayout {
    private RelativeLayout photoPanel;
    private RelativeLayout detailsPanel;
    private RelativeLayout issuerPanel;
    private RelativeLayout dnPanel;
    private Button submitButton;

    /**
     * These ids are generated once at class load, so all instances share them. They are the ids
     * other code passes to findViewById to reach each value view.
     */
    public static final int photoId = DrawableUtil.generateViewId();
    public static final int idNumberId = DrawableUtil.generateViewId();
    public static final int nameId = DrawableUtil.generateViewId();
    public static final int genderId = DrawableUtil.generateViewId();
    public static final int ethnicId = DrawableUtil.generateViewId();
    public static final int birthdayId = DrawableUtil.generateViewId();
    public static final int addressId = DrawableUtil.generateViewId();

    public static final int issuerId = DrawableUtil.generateViewId();
    public static final int validityId = DrawableUtil.generateViewId();

    public static final int dnCodeId = DrawableUtil.generateViewId();

    public static final int submitButtonId = DrawableUtil.generateViewId();

    private TitleBar titleBar;
    public RealNameAuthView(Activity activity) {
        super(activity);
        RelativeLayout header = new RelativeLayout(getContext());
        // The header needs an id because the scroll view's BELOW rule refers to it.
        header.setId(DrawableUtil.generateViewId());
        // The bar is 48 dp tall. The header itself is added with RelativeLayout's default
        // wrap-content params, so its height works out to 48 + 148 = 196 dp once photoPanel is
        // placed below the bar.
        header.addView(getTitleBar(), LayoutParams.MATCH_PARENT, DrawableUtil.dpToPx(48.0F, getContext()));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DrawableUtil.dpToPx(148.0F, getContext()));
        // BELOW needs the title bar's id. getTitleBar assigns it on first creation and returns
        // the same view on later calls, so the bar is added to the header only once.
        layoutParams.addRule(RelativeLayout.BELOW, getTitleBar().getId());
        header.addView(getPhotoPanel(), layoutParams);
        addView(header);
        // The header holds both the title bar and photoPanel, so this one drawable sits behind both.
        DrawableUtil.setBackgroundCompat(header, DrawableUtil.createHeaderBackground());
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        // Padding is 10 dp on the left, top and right only. With a bottom padding of 0, the
        // content runs right down to the submit button.
        scrollView.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), 0);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // BELOW the header and ABOVE the submit button. The button is added later; this
        // works because RelativeLayout resolves sibling ids at measure time, as long as the id
        // equals the one getSubmitButton sets.
        scrollParams.addRule(RelativeLayout.BELOW, header.getId());
        scrollParams.addRule(RelativeLayout.ABOVE, submitButtonId);
        addView(scrollView, scrollParams);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // ScrollView measures its child without a height limit, so this column ends up as tall as
        // its panels. Scrolling starts only when the panels are taller than the space between
        // header and button.
        scrollView.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // detailsPanel is added first and has no top margin, so it starts directly at the scroll
        // view's 10 dp top padding; the later panels get their gap from the shared params.
        linearLayout.addView(getDetailsPanel(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // One params object serves issuerPanel and dnPanel, so both get the 10 dp top gap. Changing it
        // afterwards changes both.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx( 10);
        linearLayout.addView(getIssuerPanel(), params);
        linearLayout.addView(getDnPanel(), params);
        // ALIGN_PARENT_BOTTOM, 50 dp tall. The scroll view above stops at this button, so the
        // last panel is never drawn under it.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(getSubmitButton(), buttonParams);
        setBackgroundColor(Color.parseColor("#f8f8f8"));
        // The title bar was already created and added to the header at the start of the
        // constructor, so setting the title here changes the text of that same instance.
        getTitleBar().setTitle("\u8eab\u4efd\u8bc1\u4fe1\u606f");
    }

    /**
     * Builds and caches the button. Its id equals submitButtonId, which the scroll view's ABOVE
     * rule names. The three ARGB color strings differ only in their alpha byte (ff, cc, 80), and
     * DrawableUtil turns them into the round-rect selector background.
     */
    private Button getSubmitButton() {
        if (submitButton == null) {
            submitButton = new Button(getContext());
            submitButton.setId(submitButtonId);
            submitButton.setText("\u63d0\u4ea4\u9a8c\u8bc1");
            DrawableUtil.setBackgroundCompat(submitButton, DrawableUtil.createDefaultRoundRectSelector("#ff4dd0c8", "#cc4dd0c8", "#804dd0c8"));
            submitButton.setTextColor(Color.WHITE);
            submitButton.setTextSize(20.0f);
        }
        return submitButton;
    }

    /**
     * Builds the gender, ethnic, birthday and address rows once and caches them. A white inner
     * layout covers the panel, inset by a 2 dp left margin, so the panel's own color shows only as
     * a 2 dp strip on the left. The rows are 40, 40 and 60 dp tall, so the white area is 140 dp.
     */
    private RelativeLayout getDetailsPanel() {
        if (detailsPanel != null) {
            return detailsPanel;
        }
        detailsPanel = new RelativeLayout(getContext());
        detailsPanel.setId(DrawableUtil.generateViewId());
        detailsPanel.setBackgroundColor(Color.parseColor("#ffb515"));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(2);
        detailsPanel.addView(linearLayout, layoutParams);
        LinearLayout genderRow = new LinearLayout(getContext());
        linearLayout.addView(genderRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40)));
        LinearLayout genderHalf = new LinearLayout(getContext());
        genderHalf.setOrientation(LinearLayout.HORIZONTAL);
        genderHalf.setGravity(Gravity.CENTER_VERTICAL);
        // Both halves share these params: MATCH_PARENT width with weight 1 each. The row first
        // gives each half the full width, then splits the negative remainder evenly. For example,
        // a 300 px row gives 300 - 600 = -300, or -150 each, so each half is 150 px.
        LinearLayout.LayoutParams halfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        halfParams.weight = 1.0f;
        genderRow.addView(genderHalf, halfParams);
        LinearLayout ethnicHalf = new LinearLayout(getContext());
        ethnicHalf.setOrientation(LinearLayout.HORIZONTAL);
        ethnicHalf.setGravity(Gravity.CENTER_VERTICAL);
        genderRow.addView(ethnicHalf, halfParams);
        TextView genderLabel = new TextView(getContext());
        genderLabel.setText("\u6027\u522b");
        genderLabel.setTextSize(13.0f);
        genderLabel.setTextColor(Color.parseColor("#4a5562"));
        // Every label and value in this panel shares labelParams, so each gets a 12 dp left gap
        // and is vertically centered in its row. Editing these params after the addView calls
        // would change all of them.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dpToPx(12);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        genderHalf.addView(genderLabel, labelParams);
        TextView genderValue = new TextView(getContext());
        genderValue.setId(genderId);
        genderValue.setText("\u7537");
        genderValue.setTextSize(16.0f);
        genderValue.setTextColor(Color.parseColor("#4a5562"));
        genderHalf.addView(genderValue, labelParams);
        TextView ethnicLabel = new TextView(getContext());
        ethnicLabel.setText("\u6c11\u65cf");
        ethnicLabel.setTextSize(13.0f);
        ethnicLabel.setTextColor(Color.parseColor("#4a5562"));
        ethnicHalf.addView(ethnicLabel, labelParams);
        TextView ethnicValue = new TextView(getContext());
        ethnicValue.setId(ethnicId);
        ethnicValue.setText("\u6c49");
        ethnicValue.setTextSize(16.0f);
        ethnicValue.setTextColor(Color.parseColor("#4a5562"));
        ethnicHalf.addView(ethnicValue, labelParams);
        LinearLayout birthdayRow = new LinearLayout(getContext());
        // LinearLayout converts plain ViewGroup.LayoutParams into its own params with no margin or
        // weight. The birthday row sets no gravity, so its texts rely on the CENTER_VERTICAL in
        // labelParams to center in the 40 dp height.
        linearLayout.addView(birthdayRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
        TextView birthdayLabel = new TextView(getContext());
        birthdayLabel.setText("\u751f\u65e5");
        birthdayLabel.setTextSize(13.0f);
        birthdayLabel.setTextColor(Color.parseColor("#4a5562"));
        birthdayRow.addView(birthdayLabel, labelParams);
        TextView birthdayValue = new TextView(getContext());
        birthdayValue.setId(birthdayId);
        birthdayValue.setText("1990-11-09");
        birthdayValue.setTextSize(16.0f);
        birthdayValue.setTextColor(Color.parseColor("#4a5562"));
        birthdayRow.addView(birthdayValue, labelParams);
        LinearLayout addressRow = new LinearLayout(getContext());
        addressRow.setGravity(Gravity.CENTER_VERTICAL);
        // The address row is 60 dp tall instead of 40 dp, giving more room for a value that wraps.
        // Its height stays fixed at 60 dp however many lines the text takes.
        linearLayout.addView(addressRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
        LinearLayout.LayoutParams addressLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressLabelParams.leftMargin = dpToPx( 12);
        addressLabelParams.gravity = Gravity.CENTER_VERTICAL;
        TextView addressLabel = new TextView(getContext());
        addressLabel.setText("\u5730\u5740");
        addressLabel.setTextSize(13.0f);
        addressLabel.setTextColor(Color.parseColor("#4a5562"));
        addressRow.addView(addressLabel, addressLabelParams);
        TextView addressValue = new TextView(getContext());
        addressValue.setId(addressId);
        addressValue.setText("\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd");
        addressValue.setTextSize(16.0f);
        addressValue.setLineSpacing(6.0f, 1.1f);
        addressValue.setTextColor(Color.parseColor("#4a5562"));
        // A WRAP_CONTENT width in a horizontal LinearLayout is measured against the width left
        // after the label, so long text wraps onto more lines instead of running past the right
        // edge.
        addressRow.addView(addressValue, addressLabelParams);
        return detailsPanel;
    }

    /**
     * Issuer and validity rows, using the same colored left strip as detailsPanel.
     */
    private RelativeLayout getIssuerPanel() {
        if (issuerPanel != null) {
            return issuerPanel;
        }
        issuerPanel = new RelativeLayout(getContext());
        issuerPanel.setId(DrawableUtil.generateViewId());
        issuerPanel.setBackgroundColor(Color.parseColor("#ff6e0e"));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(2);
        issuerPanel.addView(linearLayout, layoutParams);
        LinearLayout issuerRow = new LinearLayout(getContext());
        issuerRow.setOrientation(LinearLayout.HORIZONTAL);
        issuerRow.setGravity(15);
        // There are two 40 dp rows inside a wrap-content inner layout, so this panel is 80 dp
        // tall.
        linearLayout.addView(issuerRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
        TextView issuerLabel = new TextView(getContext());
        issuerLabel.setText("\u7b7e\u8bc1\u673a\u5173");
        issuerLabel.setTextSize(13.0f);
        issuerLabel.setTextColor(Color.parseColor("#4a5562"));
        // These new params are shared by both rows' labels and values, giving each a 12 dp left
        // gap and vertical centering.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dpToPx(12);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        issuerRow.addView(issuerLabel, labelParams);
        TextView issuerValue = new TextView(getContext());
        issuerValue.setId(issuerId);
        issuerValue.setText("\u5317\u4eac\u5e02\u671d\u9633\u516c\u5b89\u5c40");
        issuerValue.setTextSize(16.0f);
        issuerValue.setTextColor(Color.parseColor("#4a5562"));
        issuerRow.addView(issuerValue, labelParams);
        LinearLayout validityRow = new LinearLayout(getContext());
        validityRow.setGravity(15);
        linearLayout.addView(validityRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
        TextView validityLabel = new TextView(getContext());
        validityLabel.setText("\u6709\u6548\u65e5\u671f");
        validityLabel.setTextSize(13.0f);
        validityLabel.setTextColor(Color.parseColor("#4a5562"));
        validityRow.addView(validityLabel, labelParams);
        TextView validityValue = new TextView(getContext());
        validityValue.setId(validityId);
        validityValue.setText("2009.09.09-2019.09.09");
        validityValue.setTextSize(16.0f);
        validityValue.setTextColor(Color.parseColor("#4a5562"));
        validityRow.addView(validityValue, labelParams);
        return issuerPanel;
    }

    /**
     * Builds the single-row DN panel once and caches it. Unlike the other panels, its white inner
     * layout has a fixed 60 dp height, and CENTER_VERTICAL places the row in the middle of that
     * block.
     */
    private RelativeLayout getDnPanel() {
        if (dnPanel != null) {
            return dnPanel;
        }
        dnPanel = new RelativeLayout(getContext());
        dnPanel.setId(DrawableUtil.generateViewId());
        dnPanel.setBackgroundColor(Color.parseColor("#2593ff"));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        layoutParams.leftMargin = dpToPx( 2);
        dnPanel.addView(linearLayout, layoutParams);
        LinearLayout dnRow = new LinearLayout(getContext());
        // A 5 dp top padding shifts the row down inside the 60 dp block.
        dnRow.setPadding(0, dpToPx(5), 0, 0);
        linearLayout.addView(dnRow);
        TextView dnLabel = new TextView(getContext());
        dnLabel.setText("DN码");
        dnLabel.setTextSize(13.0f);
        dnLabel.setTextColor(Color.parseColor("#4a5562"));
        // These params set no gravity, so in this horizontal row the label and the value both
        // align to the top.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dpToPx(12);
        dnRow.addView(dnLabel, labelParams);
        TextView dnValue = new TextView(getContext());
        dnValue.setId(dnCodeId);
        dnValue.setText("90 90 90 90 90 90 90 90 09 90 90 09 09 90 90 90 90 09");
        dnValue.setTextSize(16.0f);
        dnValue.setPadding(0, 0, dpToPx(10), 0);
        dnValue.setLineSpacing(8.0f, 1.3f);
        dnValue.setTextColor(Color.parseColor("#4a5562"));
        dnRow.addView(dnValue, labelParams);
        return dnPanel;
    }

    /**
     * The photo is 100 x 120 dp and vertically centered in the 148 dp panel, leaving
     * (148 - 120) / 2 = 14 dp above and below it.
     */
    private RelativeLayout getPhotoPanel() {
        if (photoPanel != null) {
            return photoPanel;
        }
        photoPanel = new RelativeLayout(getContext());
        photoPanel.setId(DrawableUtil.generateViewId());
        // This applies 12 dp padding on the left and right only; the photo's vertical placement
        // comes from its own CENTER_VERTICAL rule.
        int padding = DrawableUtil.dpToPx(12.0f, getContext());
        photoPanel.setPadding(padding, 0, padding, 0);
        ImageView photoView = new ImageView(getContext());
        photoView.setId(photoId);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(100), dpToPx(120));
        // The 16 dp right margin sets the gap between the photo and the rows placed RIGHT_OF it.
        layoutParams.rightMargin = dpToPx(16);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        photoPanel.addView(photoView, layoutParams);
        RelativeLayout topRow = new RelativeLayout(getContext());
        // topRow needs an id so that bottomRow can be placed BELOW it.
        topRow.setId(DrawableUtil.generateViewId());
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView idLabel = new TextView(getContext());
        // This generated id lets idValue be placed BELOW the label inside topRow.
        idLabel.setId(DrawableUtil.generateViewId());
        idLabel.setText("\u516c\u6c11\u8eab\u4efd\u8bc1\u53f7\u7801");
        idLabel.setTextSize(13.0f);
        idLabel.setTextColor(Color.WHITE);
        topRow.addView(idLabel);
        TextView idValue = new TextView(getContext());
        idValue.setId(idNumberId);
        idValue.setTextSize(18.0f);
        idValue.setText("411222 1999 09** ****");
        idValue.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams idParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        idParams.addRule(RelativeLayout.RIGHT_OF, photoId);
        idParams.addRule(RelativeLayout.BELOW, idLabel.getId());
        // A 10 dp top margin separates the id value from its label above.
        idParams.setMargins(0, dpToPx(10), 0, 0);
        topRow.addView(idValue, idParams);
        // RIGHT_OF the photo and ALIGN_TOP with it, 60 dp tall. bottomRow sits BELOW this
        // row for another 60 dp, so the two rows together span 120 dp, the photo's height.
        RelativeLayout.LayoutParams topRowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        topRowParams.addRule(RelativeLayout.RIGHT_OF, photoId);
        topRowParams.addRule(RelativeLayout.ALIGN_TOP, photoId);
        photoPanel.addView(topRow, topRowParams);
        RelativeLayout bottomRow = new RelativeLayout(getContext());
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameLabel = new TextView(getContext());
        // As in topRow, the label needs an id so that nameValue can be placed BELOW it, with a 10
        // dp gap from its margin.
        nameLabel.setId(DrawableUtil.generateViewId());
        nameLabel.setText("\u59d3\u540d");
        nameLabel.setTextSize(13.0f);
        nameLabel.setTextColor(Color.WHITE);
        bottomRow.addView(nameLabel);
        TextView nameValue = new TextView(getContext());
        nameValue.setId(nameId);
        nameValue.setTextSize(18.0f);
        nameValue.setText("习近平");
        nameValue.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.RIGHT_OF, photoId);
        nameParams.addRule(RelativeLayout.BELOW, nameLabel.getId());
        nameParams.setMargins(0, dpToPx(10), 0, 0);
        bottomRow.addView(nameValue, nameParams);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        bottomParams.addRule(RelativeLayout.RIGHT_OF, photoId);
        bottomParams.addRule(RelativeLayout.BELOW, topRow.getId());
        photoPanel.addView(bottomRow, bottomParams);
        return photoPanel;
    }

    /**
     * The int form of the dp conversion is used for most sizes here. The header and
     * getPhotoPanel's padding call DrawableUtil's float overload directly instead.
     */
    private int dpToPx(int dp) {
        return DrawableUtil.dpToPx(dp, getContext());
    }

    /**
     * Created lazily, so the constructor and outside callers share one instance. The id assigned
     * here is the one photoPanel's BELOW rule uses.
     */
    public final TitleBar getTitleBar() {
        if (titleBar == null) {
            titleBar = new TitleBar(getContext());
            titleBar.setId(DrawableUtil.generateViewId());
        }
        return titleBar;
    }
}
