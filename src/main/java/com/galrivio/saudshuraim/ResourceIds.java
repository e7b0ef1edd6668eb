package com.galrivio.saudshuraim;

/**
 * Resource id tables that the custom views index by position.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Attribute id arrays for Context.obtainStyledAttributes. Each array lists the attributes in
     * the index order its views read them, which is also ascending id order.
     */
    public static final class Styleable {

        private Styleable() {
        }

        // 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio
        public static final int[] AspectRatioImageView = {
                R.attr.fitMode,
                R.attr.heightRatio,
                R.attr.parentId,
                R.attr.widthRatio
        };

        // 0 scrim drawable; read by all three ScrimInsets layouts
        public static final int[] ScrimInsetsFrameLayout = {
                R.attr.insetForeground
        };
    }
}
