/*
 * Resolves theme attributes through a one-element TypedArray: each lookup reads index 0 with a
 * fallback and then recycles the array. The two readColor overloads read different attributes, the
 * primary and the secondary text colour.
 */
package com.telsafen.babbalrai;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    /**
     * @return the colour the theme gives attr, or 0 when it gives none
     */
    public static int getThemeColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /**
     * @return the resource id the theme gives attr, or 0 when it gives none
     */
    public static int getThemeResId(Context context, int attr) {
        // The array must be recycled after reading and not used afterwards. An attribute the theme
        // leaves unset yields 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * @return context with the theme themeResId laid over its own
     */
    public static Context getThemedContext(Context context, int themeResId) {
        // Attributes defined in themeResId override those of the wrapped context's theme; all
        // others still resolve from that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the theme's primary text colour, white when it has none
     */
    public static int readColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * @return the theme's secondary text colour, or fallback when it has none
     */
    public static int readColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An attribute holding a colour state list gives its default colour, and a missing
        // attribute gives fallback.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
