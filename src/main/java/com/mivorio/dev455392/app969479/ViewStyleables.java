package com.mivorio.dev455392.app969479;

/**
 * Styleable arrays of the app's custom views.
 */
public final class ViewStyleables {
	public static final class Attrs {
		// Indices: 0 fit, 1 heightRatio, 2 parentId, 3 widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
