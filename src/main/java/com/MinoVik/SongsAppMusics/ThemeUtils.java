package com.MinoVik.SongsAppMusics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The resource id the theme gives attr (e.g. a style), or 0 when it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getResourceId(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** context with the theme themeRes applied over its own. */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The default colour of the theme's android:textColorPrimary (black when unset). */
    public static int getTextColor(Context context) {
        return getDefaultColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The default colour of the theme's android:textColorSecondary, or fallback when unset. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getDefaultColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getDefaultColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            array.recycle();
        }
    }
}
