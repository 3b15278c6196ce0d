/*
 * Draws a colored bar filled with a top-to-bottom gradient, framed by optional one-pixel divider
 * lines; it stays hidden until setVisible(true). Static helpers parse a six-digit hex color and
 * lighten, darken or blend colors channel by channel, always returning opaque results. updateColor
 * passes a base color and a lightening amount to the inner GradientBar. The bar rebuilds its
 * gradient at its current size at once and again on every layout, and the dividers are then tinted
 * with a color derived from the lightened color.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorBarLayout extends LinearLayout {
    protected wrapper host;
    /**
     * The starting color of every divider, and one of the two colors pickContrastColor can return.
     */
    public static final int LIGHT_GRAY = 0xFFC0C0C0;
    public static final String DEFAULT_COLOR_HEX = "#7F93AD";
    protected boolean visible;
    protected GradientBar bar;
    private View topDivider;
    private View bottomDivider;
    int color;

    /**
     * Accepts exactly six hex digits without a leading '#'. Anything else, including null, a
     * leading '#' or digits that fail to parse, yields DEFAULT_COLOR_HEX.
     */
    public static int parseHexColor(String hex) {
        try {
            if (hex != null && hex.length() == 6) return Color.parseColor("#" + hex);
        } catch (Throwable err) {
        }
        return Color.parseColor(DEFAULT_COLOR_HEX);
    }

    /**
     * Moves each channel toward 255 by the fraction amount and forces the result opaque. With
     * r=100 and amount 0.35, the compound assignment computes 100 + 155*0.35 + 0.5 = 154.75, which
     * truncates to 154.
     */
    public static int lighten(int color, double amount) {
        if (amount < 0 || amount > 1) throw new IllegalArgumentException();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r += (255 - r) * amount + 0.5;
        g += (255 - g) * amount + 0.5;
        b += (255 - b) * amount + 0.5;
        return Color.argb(0xff, r, g, b);
    }

    /**
     * Scales each channel by amount, so amount is the share of brightness kept: 0 gives black and
     * 1 leaves the color unchanged.
     */
    public static int darken(int color, double amount) {
        if (amount < 0 || amount > 1) throw new IllegalArgumentException();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int) (r * amount + 0.5);
        g = (int) (g * amount + 0.5);
        b = (int) (b * amount + 0.5);
        return Color.argb(0xff, r, g, b);
    }

    /**
     * ratio 0 returns color1's channels and ratio 1 returns color2's; the mixed channels are
     * truncated, not rounded.
     */
    public static int blendColors(int color1, int color2, double ratio) {
        if (ratio < 0 || ratio > 1) throw new IllegalArgumentException();
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        int r = (int)(r1 * (1 - ratio) + r2 * ratio);
        int g = (int)(g1 * (1 - ratio) + g2 * ratio);
        int b = (int)(b1 * (1 - ratio) + b2 * ratio);
        return Color.argb(0xff, r, g, b);
    }

    /**
     * Five stops run from top to bottom: lighter, mix, base, mix, lighter. The base color
     * therefore sits in the middle band and brightens toward both edges; each mix is 70% base and
     * 30% lighter. OR-ing 0xff << 24 makes each outer or middle stop opaque whatever alpha its
     * input carried.
     */
    public static Drawable createGradientDrawable(int baseColor, int lighterColor,
                                                  int w, int h) {
        final int lightAlpha = 0xff;
        final int darkAlpha = 0xff;
        int[] gradientColors = new int[5];
        gradientColors[4] = (darkAlpha << 24) | lighterColor;
        gradientColors[3] = gradientColors[1] = blendColors(baseColor, lighterColor, 0.3);
        gradientColors[2] = (lightAlpha << 24) | baseColor;
        gradientColors[0] = gradientColors[4];
        GradientDrawable res = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradientColors
        );
        res.setSize(w, h);
        res.setShape(GradientDrawable.RECTANGLE);
        res.setAlpha(0xff);
        res.setDither(true);
        return res;
    }
    public ColorBarLayout(wrapper host,
                          boolean showTopDivider, boolean showBottomDivider) {
        super(host);
        this.host = host;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0
        );
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(lp);
        setPadding(0, 2, 0, 0);
        // Starts hidden, which matches the visible field's initial false.
        setVisibility(GONE);
        setFocusable(false);

        if (showTopDivider) {
            // Dividers join as children around the bar, so the order is top divider, bar, bottom
            // divider.
            topDivider = createDivider(this, host, true);
        }
        bar = new GradientBar(host);
        addView(bar);
        if (showBottomDivider) {
            bottomDivider = createDivider(this, host, true);
        }
        // bar.baseColor is still 0 here, so the first gradient is built from black lightened by
        // the default 0.35, and the lighter stop becomes (89, 89, 89).
        updateColor(bar.baseColor, bar.alpha);
    }

    /**
     * Returns true only when the visibility actually changed.
     */
    public boolean setVisible(boolean visible) {
        final boolean hasChanged = visible != this.visible;
        if (visible != this.visible) {
            this.visible = visible;
            setVisibility(visible? VISIBLE : GONE);
        }
        return hasChanged;
    }

    void updateColor(int baseColor, double alpha) {
        // The bar returns its lightened color, and that color is replaced by the divider color
        // derived from it.
        color = bar.applyColor(baseColor, alpha);
        color = pickContrastColor(color);

        if (topDivider != null) {
            topDivider.setBackgroundColor(color);
        }
        if (bottomDivider != null) {
            bottomDivider.setBackgroundColor(color);
        }
    }

    /**
     * sAlpha is the lightening amount, not an opacity, and an empty string means 0.35. A value
     * that is not a number makes parseDouble throw, and a value outside 0..1 makes lighten throw.
     */
    void setColorFromHex(String hex, String sAlpha) {
        if (sAlpha.length() > 0) {
            updateColor(parseHexColor(hex), Double.parseDouble(sAlpha));
        } else {
            updateColor(parseHexColor(hex), 0.35);
        }
    }

    protected static View createDivider(ViewGroup parent, Context ctx,
                                        boolean horizontal) {
        TextView divider = new TextView(ctx);
        // one pixel thick line across the parent
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            horizontal? LinearLayout.LayoutParams.MATCH_PARENT : 1,
            !horizontal? LinearLayout.LayoutParams.MATCH_PARENT : 1,
                0
        );
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(LIGHT_GRAY);
        parent.addView(divider);
        return divider;
    }

    private int pickContrastColor(int baseColor) {
        int whiteness = Color.red(baseColor) +
                Color.green(baseColor) + Color.blue(baseColor);
        if (whiteness >= 767) {
            return 0xFF404040;
        }
        return LIGHT_GRAY;
    }
    
    /**
     * A hook for subclasses, called from GradientBar.onLayout with the bar's bounds just before
     * the gradient is rebuilt.
     */
    protected void onContentLayout(boolean changed, int left, int top,
            int right, int bottom) {
    	
    }

    class GradientBar extends LinearLayout {
        int baseColor;
        double alpha;

        protected GradientBar(wrapper host) {
            super(host);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0
            );
            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundColor(Color.BLACK);
            setLayoutParams(lp);
            setFocusable(false);

            alpha = 0.35;
        }

        /**
         * Rebuilds the gradient at the given size and returns the lighter color it used, which
         * updateColor turns into the divider color.
         */
        int refreshBackground(int w, int h) {
            int lightColor = lighten(baseColor, alpha);
            setBackgroundDrawable(
                    createGradientDrawable(baseColor, lightColor, w, h)
            );
            return lightColor;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            ColorBarLayout.this.onContentLayout(changed, l, t, r, b);
            // Rebuilding on every layout keeps the gradient's size matched to the bar's new
            // bounds.
            refreshBackground(r - l, b - t);
        }

        public int applyColor(int c, double a) {
            baseColor = c;
            alpha = a;
            // Before the first layout the width and height are 0, so the gradient is redrawn at
            // full size once onLayout runs.
            return refreshBackground(getWidth(), getHeight());
        }
    }
}
