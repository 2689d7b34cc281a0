/*
 * Turns a millisecond position into m:ss, or h:mm:ss once an hour is reached.
 */
package com.mivorio.dev616728.app618328;

import java.util.Locale;

/**
 * Formats a track position in milliseconds as the controls show it: "0:00", "4:05", "1:02:03".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input clamps to 0 and the division truncates, so 1999 ms shows as 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest: 3723000 ms gives 1 h, 2 min, 3 s, shown
        // as 1:02:03.
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
