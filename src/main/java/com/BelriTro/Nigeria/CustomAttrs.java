package com.BelriTro.Nigeria;

/**
 * The attribute sets that the app's custom views read from their layouts.
 */
final class CustomAttrs {
    private CustomAttrs() {
    }

    static final class StyleableIds {
        /**
         * SlidingPanel's attributes; the index of each is its position here (duration is 0).
         */
        static final int[] SlidingPanel = { R.attr.duration };

        private StyleableIds() {
        }
    }
}
