package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import java.util.Locale;

/**
 * Text of the player's time views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (minutes are not wrapped into hours); negative values give "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
