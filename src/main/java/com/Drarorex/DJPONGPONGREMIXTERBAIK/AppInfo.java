package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's theme and name, as the screens use them for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The application's theme resource id (the manifest's android:theme). */
    public static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label, read with the given theme. */
    public static String getAppName(Context context, int themeId) {
        ApplicationInfo info = context.getApplicationInfo();
        Context themed = themeId != 0 ? ThemeUtils.getThemedContext(context, themeId) : context;
        return info.loadLabel(themed.getPackageManager()).toString();
    }
}
