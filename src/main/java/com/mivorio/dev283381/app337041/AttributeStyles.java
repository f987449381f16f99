package com.mivorio.dev283381.app337041;

/**
 * Attribute sets of the app's custom views.
 */
final class AttributeStyles {
    /** SlidingPanel's attributes; index 0 is animDuration. */
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
