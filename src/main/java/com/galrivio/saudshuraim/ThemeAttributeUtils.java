/*
 * getThemeResourceId finds the style a theme attribute points to, obtainAttributes reads the
 * colour attribute from that style, and getIconColor takes the colour and recycles the array. Each
 * array from obtainAttributes must therefore go through getIconColor exactly once.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
final class ThemeAttributeUtils {
    /**
     * Index 0 of the array obtainAttributes returns maps to textColorPrimary, and getIconColor
     * reads it by that index.
     */
    private static final int[] ICON_COLOR_ATTRS = {android.R.attr.textColorPrimary};

    private ThemeAttributeUtils() {
    }

    /**
     * The resource id the theme attribute refers to (for example a style), or 0 when the theme
     * does not set it.
     */
    static int getThemeResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // Passing false keeps the reference instead of following it, so value.data holds the
        // referenced resource id; an attribute set to a literal, such as a colour, gives 0.
        if (context.getTheme().resolveAttribute(attrResId, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }

        return 0;
    }

    /**
     * The attributes getIconColor reads, taken from the given style.
     */
    static TypedArray obtainAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, ICON_COLOR_ATTRS);
    }

    /**
     * The style's primary text colour, which is what icons on that style are drawn in; -1 when
     * the style has none. The attributes are recycled.
     */
    static int getIconColor(TypedArray attributes) {
        try {
            // A colour state list yields its default colour. The fallback -1 is 0xFFFFFFFF, opaque
            // white, so a style whose colour is white returns the same value as a style with none.
            return attributes.getColor(0, -1);
        } finally {
            // Recycling in finally returns the array even when getColor throws, and the array
            // cannot be used after this call.
            attributes.recycle();
        }
    }
}
