/*
 * Static lookups the screens make with a Context: a theme colour, a parent class name from a
 * resource array, and share text; nothing is kept between calls.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Small app-wide lookups used by the screens.
 */
final class AppHelper {
    private AppHelper() {
    }

    /**
     * The theme's accent colour (android:colorAccent), or -1 when the theme has none.
     */
    static int getAccentColor(Context context) {
        // The TypedArray is recycled in finally, so it is returned even if reading the colour
        // throws.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return attributes.getColor(0, -1);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * The parent class name at the given index of R.array.activity_000_classes, or "" when the
     * index is outside the array (a screen that did not find itself there passes -1).
     */
    static String getParentActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Example: with three names, index 2 gives the third name, while 3 or -1 give "".
        if (index < 0 || index >= classNames.length) {
            return "";
        }

        return classNames[index];
    }

    /**
     * Text that points at the app itself, for shares that have nothing more specific to say: the
     * app's name and its store link. The colour is the screen's accent colour; plain text shows
     * none.
     */
    static String getShareLinkText(Context context, int accentColor) {
        // The share_link string is formatted with the package name, and the app name and a space
        // are put in front.
        return context.getString(R.string.app_name) + " "
                + context.getString(R.string.share_link, context.getPackageName());
    }
}
