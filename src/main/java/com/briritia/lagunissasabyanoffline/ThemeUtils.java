package com.briritia.lagunissasabyanoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary (bar) colour of the context's theme with the theme overlay themeRes applied.
     */
    public static int getThemeColor(Context context, int themeRes) {
        return getAttrColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the background colour bg.
     */
    public static int getTextColorFor(int bg) {
        double luminance = (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour of an idle icon on the background bg: the accent colour halfway to the background.
     */
    public static int getIconColorFor(int bg, int accent) {
        return ColorUtils.blendARGB(accent, bg, 0.5f);
    }

    /**
     * The colour a theme attribute holds, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
