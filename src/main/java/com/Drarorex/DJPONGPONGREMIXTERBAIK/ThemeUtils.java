package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups the screens use to tint their player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at (a style for R.attr.toolbar_theme); 0 for none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of active controls: the theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** Colour of inactive controls: the theme's secondary text colour, else activeColor at half alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        int halfAlpha = (((activeColor >>> 24) / 2) << 24) | (activeColor & 0x00FFFFFF);
        return getColor(themed, android.R.attr.textColorSecondary, halfAlpha);
    }

    /** A colour attribute of the context's theme, such as R.attr.colorPrimary; 0 for none. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
