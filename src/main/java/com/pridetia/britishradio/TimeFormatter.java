package com.pridetia.britishradio;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative position
     * (none known) shows as "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
