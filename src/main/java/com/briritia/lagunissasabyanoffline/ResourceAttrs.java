package com.briritia.lagunissasabyanoffline;

/**
 * Attribute sets of the app's custom views.
 */
public final class ResourceAttrs {

    private ResourceAttrs() {
    }

    public static final class Styleable {
        /**
         * Index 0 aspectAdjust (flags), 1 aspectParentId, 2 aspectWidthRatio, 3 aspectHeightRatio:
         * res/values/attrs.xml declares them in this order, so aapt gives them ascending ids.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
