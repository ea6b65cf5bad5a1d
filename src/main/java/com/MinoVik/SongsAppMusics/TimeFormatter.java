package com.MinoVik.SongsAppMusics;

import java.util.Locale;

/**
 * Formats a playback time for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** millis as "m:ss", e.g. 75000 → "1:15", 3600000 → "60:00"; negative times show "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
