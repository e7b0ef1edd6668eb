/*
 * Tries a fixed list of date patterns one after another and returns the first that reads the whole
 * trimmed text.
 */
package com.galrivio.saudshuraim;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the release dates of episodes: the RSS form ("Tue, 01 Dec 2026 10:00:00 GMT", with or
 * without the weekday or seconds) and a bare year ("2026").
 */
final class ReleaseDateParser {
    /**
     * Tried top to bottom, and the first pattern that reads the whole text wins, so the bare year
     * comes last.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy",
    };

    private ReleaseDateParser() {
    }

    /**
     * The date the text names, or null when it is empty or in none of the known forms.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }

        // Trimming keeps surrounding spaces from failing the whole-text check; an empty string
        // then matches no pattern and gives null.
        text = text.trim();
        for (String pattern : PATTERNS) {
            // A new format for each pattern and call, because SimpleDateFormat keeps parse state
            // between calls; Locale.US makes the English month and weekday names readable on any
            // device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // the whole text has to match, so "2026-12-01" is not read as the year 2026
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }

        return null;
    }
}
