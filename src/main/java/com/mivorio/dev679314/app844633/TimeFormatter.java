package com.mivorio.dev679314.app844633;

import java.util.Locale;

/**
 * Formats a playback time given in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * For example 65000 gives "1:05". A negative time, such as -1 for unknown, gives "0:00".
     */
    static String format(int millis) {
        // Seconds are truncated, so 65999 gives "1:05". Minutes are not wrapped into hours, so
        // 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
