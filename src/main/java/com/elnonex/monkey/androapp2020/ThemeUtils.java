package com.elnonex.monkey.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the activity's theme and from the theme overlay its toolbar_theme attribute
 * names.
 */
public final class ThemeUtils {
    /**
     * The opacities of primary text and of inactive icons (87% and 54%).
     */
    private static final int TEXT_ALPHA = 0xdf;
    private static final int INACTIVE_ALPHA = 0x8a;

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, whether given directly or as a colour resource; 0 when
     * the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource (a style, for toolbar_theme) a theme attribute names; 0 when it names none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The foreground colour (android:colorForeground) of the given theme style: light for a dark
     * overlay, dark for a light one.
     */
    public static int getForegroundColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.colorForeground});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Text drawn in the foreground colour at the primary-text opacity.
     */
    public static int getTextColor(int foregroundColor) {
        return withAlpha(foregroundColor, TEXT_ALPHA);
    }

    /**
     * An inactive control: the active colour blended halfway towards the foreground colour, at
     * the inactive-icon opacity, so it reads as a dimmer kin of the active one.
     */
    public static int getInactiveColor(int foregroundColor, int activeColor) {
        int rgb = Color.rgb(
                (Color.red(foregroundColor) + Color.red(activeColor)) / 2,
                (Color.green(foregroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(foregroundColor) + Color.blue(activeColor)) / 2);
        return withAlpha(rgb, INACTIVE_ALPHA);
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
