package com.ixdevo.Oumou;

/**
 * Resource references that the app's views read.
 */
final class AppResources {
	static final class StyleAttrs {
		/** Indices: 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
