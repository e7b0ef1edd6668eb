/*
 * Pure functions: positions and durations share formatDuration, and the byte helpers put short
 * size text into format strings the caller supplies.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * A playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative
     * positions read "0:00".
     */
    static String formatPosition(int millis) {
        // Integer division drops the leftover milliseconds, so 59999 ms reads "0:59" and not
        // "1:00".
        return formatDuration(millis / 1000);
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on. For example 75 gives "1:15"
     * and 3725 gives "1:02:05".
     */
    static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }

        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are shown on their own: 7384 s gives 2 h, 123 % 60 = 3
        // min and 4 s, which reads "2:03:04".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits on devices whose locale uses other numerals.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }

        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills the format's one placeholder with the byte count as a short size ("1.5 MB").
     */
    static String formatByteCount(Context context, long bytes, String format) {
        // Unlike the time helpers, this uses the default locale; formatShortFileSize already
        // localises the size text.
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills the format's two placeholders with the bytes done and the bytes in all, as short sizes.
     */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * A byte count as a progress bar value: whole kilobytes, rounded up, so sizes past the int
     * range still fit.
     */
    static int toProgressValue(long bytes) {
        // Adding 1023 before dividing rounds up: 0 stays 0, 1 and 1024 both give 1, and 1025 gives
        // 2. The bar's maximum needs the same conversion so both ends use the same unit.
        return (int) ((bytes + 1023) / 1024);
    }
}
