package com.telsafen.babbalrai;

/**
 * The styleables the custom views read their attributes through.
 */
final class ResourceIds {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;
}
