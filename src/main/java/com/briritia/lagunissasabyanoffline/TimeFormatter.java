package com.briritia.lagunissasabyanoffline;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss" (75 minutes 3 seconds give "75:03").
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
