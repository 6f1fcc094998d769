/*
 * The static fields stay 0 until something records the sizes.
 */
package com.mivorio.dev455392.app969479;

/**
 * Largest bitmap size of the hardware canvas, recorded by MaxTextureSizeLinearLayout.
 */
public final class MaxTextureSizes {
	public static int maxWidth, maxHeight;
}
