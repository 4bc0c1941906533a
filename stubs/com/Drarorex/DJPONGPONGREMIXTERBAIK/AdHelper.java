package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it keeps the calls the screens make and
 * shows no ad, so the content ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Leaves contentAdLayout (R.id.contentAdLayout) empty. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
        }
    }

    /** Called when an expandable list restarts; there is no ad session to resume. */
    public static void resume() {
    }
}
