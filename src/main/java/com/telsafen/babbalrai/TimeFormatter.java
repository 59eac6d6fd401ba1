/*
 * Turns a millisecond count into a clock string, dropping any part of a second.
 */
package com.telsafen.babbalrai;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    /**
     * @return "m:ss", or "h:mm:ss" when there are hours; 0 gives "0:00"
     */
    public static String format(int millis) {
        // Division truncates, so 3723000 ms gives 3723 s: hours 1, minutes 3723/60 % 60 = 2,
        // seconds 3, which formats as 1:02:03. 59999 ms gives 0:59.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
