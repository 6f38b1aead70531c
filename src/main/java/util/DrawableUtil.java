/*
 * Static helpers that build state list selectors, rounded rectangles, gradients, animations and
 * pixel sizes in code. Selectors share the state arrays below, and every rounded shape comes from
 * roundRect. Images come through loadDrawableFromAssets, which returns null on failure so that
 * callers can skip the missing state.
 */
package util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the drawables, colours and animations the UI code uses, so that no XML resources are
 * needed. Images are PNG files under the assets folder.
 */
public final class DrawableUtil {
    /**
     * StateListDrawable uses the first state that matches, and the empty DEFAULT matches every
     * view, so each selector adds it last. The drawable selectors add PRESSED before SELECTED, so
     * a pressed selected view shows the pressed look.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] DEFAULT = {};

    /**
     * Colours are ARGB; WHITE_33 has alpha 0x33, which is 51 of 255, about 20 % opaque white.
     */
    private static final int DARK_GREY = 0xFF4A5562;
    private static final int TEAL = 0xFF00B2CA;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WHITE_33 = 0x33FFFFFF;

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void setBackgroundCompat(View v, Drawable d) {
        v.setBackground(d);
    }

    public static int dpToPx(float dp, Context c) {
        // Rounds to the nearest pixel; example: 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** Returns null if the asset cannot be read. */
    public static Drawable loadDrawableFromAssets(Context c, String assetPath) {
        // try-with-resources closes the asset stream; createFromStream itself returns null for
        // data it cannot decode.
        try (InputStream in = c.getAssets().open(assetPath)) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Selected or pressed text uses argb, other text dark grey; for white (text on a teal
     * selected button) the normal text is teal instead.
     */
    public static ColorStateList createTextColorStateList(int argb) {
        // Example: WHITE gives white when selected or pressed and teal otherwise, while any other
        // colour falls back to dark grey. ColorStateList also takes the first matching set, so
        // here SELECTED wins over PRESSED.
        int normal = argb == WHITE ? TEAL : DARK_GREY;
        return new ColorStateList(new int[][]{SELECTED, PRESSED, DEFAULT},
                new int[]{argb, argb, normal});
    }

    /** Colours are strings for Color.parseColor; selected may be null. */
    public static Drawable createDefaultRoundRectSelector(String normal, String pressed, String selected) {
        StateListDrawable sld = new StateListDrawable();
        // The corner radius is 8 pixels, not dp; Color.parseColor throws IllegalArgumentException
        // for a string it does not know.
        sld.addState(PRESSED, roundRect(Color.parseColor(pressed), 8, null));
        if (selected != null) {
            sld.addState(SELECTED, roundRect(Color.parseColor(selected), 8, null));
        }
        sld.addState(DEFAULT, roundRect(Color.parseColor(normal), 8, null));
        return sld;
    }

    /** The normal state gets a 1 px stroke in the pressed colour so a white button shows on white. */
    public static Drawable createRoundRectSelector(String normal, String pressed, String selected,
            float[] radii) {
        int pressedArgb = Color.parseColor(pressed);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(PRESSED, roundRect(pressedArgb, 0, radii));
        if (selected != null) {
            sld.addState(SELECTED, roundRect(Color.parseColor(selected), 0, radii));
        }
        // The radius argument 0 only applies when radii is null, which gives square corners.
        GradientDrawable normalDrawable = roundRect(Color.parseColor(normal), 0, radii);
        normalDrawable.setStroke(1, pressedArgb);
        sld.addState(DEFAULT, normalDrawable);
        return sld;
    }

    /** selectedAsset may be null. */
    public static Drawable createButtonBackground(Context c, String normalAsset, String pressedAsset,
            String selectedAsset) {
        StateListDrawable sld = new StateListDrawable();
        addState(sld, PRESSED, loadDrawableFromAssets(c, pressedAsset));
        if (selectedAsset != null) {
            addState(sld, SELECTED, loadDrawableFromAssets(c, selectedAsset));
        }
        // If every asset fails to load, the selector has no states and draws nothing.
        addState(sld, DEFAULT, loadDrawableFromAssets(c, normalAsset));
        return sld;
    }

    public static Drawable createGreenGradient() {
        // Each call returns a new drawable, so views never share its bounds or state;
        // createHeaderBackground gets its own copy too.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4DD0C8, TEAL});
    }

    public static Drawable createOrangeGradient() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFB515, 0xFFFF6E0E});
    }

    public static Drawable createHeaderBackground() {
        return createGreenGradient();
    }

    /** A white outlined button that fills with translucent white while pressed. */
    public static Drawable createPressedDrawable(int strokeWidthPx, float[] radii) {
        GradientDrawable pressed = roundRect(WHITE_33, 0, radii);
        pressed.setStroke(strokeWidthPx, WHITE);
        // Both states share the white outline; only the fill changes, from transparent to
        // WHITE_33.
        GradientDrawable normal = roundRect(Color.TRANSPARENT, 0, radii);
        normal.setStroke(strokeWidthPx, WHITE);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(PRESSED, pressed);
        sld.addState(DEFAULT, normal);
        return sld;
    }

    /** One turn per second about the view's centre, repeated forever. */
    public static Animation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360F, Animation.RELATIVE_TO_SELF, .5F,
                Animation.RELATIVE_TO_SELF, .5F);
        // A linear interpolator keeps the speed constant, so the turns join with no easing at each
        // repeat.
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(1000);
        return animation;
    }

    /** A looping animation of the given assets, 300 ms each; assets that fail to load are skipped. */
    public static AnimationDrawable createFrameAnimation(Context c, String[] assetPaths) {
        AnimationDrawable animation = new AnimationDrawable();
        for (String path : assetPaths) {
            Drawable frame = loadDrawableFromAssets(c, path);
            if (frame != null) {
                animation.addFrame(frame, 300);
            }
        }
        // With an empty asset list, or one where every asset fails to load, the animation has no
        // frames.
        animation.setOneShot(false);
        return animation;
    }

    public static float getHalfDensity(Context c) {
        // Example: density 3.0 gives 1.5.
        return c.getResources().getDisplayMetrics().density / 2;
    }

    /** radii may be null for square corners. */
    public static Drawable createRoundRectDrawable(int fillArgb, int strokeArgb, int strokeWidth,
            float[] radii) {
        GradientDrawable drawable = roundRect(fillArgb, 0, radii);
        // strokeWidth is in pixels.
        drawable.setStroke(strokeWidth, strokeArgb);
        return drawable;
    }

    /** A translucent white track with a solid white progress part. */
    public static void applyLayeredProgressDrawable(ProgressBar bar) {
        // The clip reveals the white layer from the left in proportion to its level, which
        // ProgressBar sets from the progress.
        Drawable progress = new ClipDrawable(new ColorDrawable(WHITE), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(WHITE_33), progress});
        // ProgressBar finds the track and the progress layer by these ids, so both must be set.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        bar.setProgressDrawable(layers);
    }

    /** radii, when non-null, wins over radius. */
    private static GradientDrawable roundRect(int argb, float radius, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(argb);
        if (radii != null) {
            // setCornerRadii expects eight values, an x and a y radius for each corner, from top
            // left clockwise.
            drawable.setCornerRadii(radii);
        } else {
            drawable.setCornerRadius(radius);
        }
        return drawable;
    }

    /** StateListDrawable rejects null, so a missing image leaves its state out. */
    private static void addState(StateListDrawable sld, int[] state, Drawable drawable) {
        if (drawable != null) {
            sld.addState(state, drawable);
        }
    }
}
