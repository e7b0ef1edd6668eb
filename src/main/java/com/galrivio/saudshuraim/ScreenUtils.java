/*
 * Reads the configuration and display metrics the context's resources hold at the time of the
 * call; nothing is cached, so each call follows the current rotation.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen orientation and size helpers.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Portrait, square and undefined orientations all give false.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Width in pixels the screen has when held in portrait: the smaller of its two sides.
     */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Display metrics swap width and height on rotation, so the smaller side is the same
        // either way: 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
