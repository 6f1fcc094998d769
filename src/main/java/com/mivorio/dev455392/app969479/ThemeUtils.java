/*
 * Reads colours and resource ids from a Context's theme and derives icon colours from a background
 * colour. The resolve methods look an attribute up through the theme and follow references. The
 * get methods read styled attributes and always recycle the TypedArray in a finally block, even
 * when the read throws. Colours are packed ARGB ints, so dimming changes only the top alpha byte
 * and keeps the RGB bits.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of the app's themes; colours are ARGB ints.
 */
final class ThemeUtils {
	/**
	 * Alpha factor used when the theme gives no disabledAlpha, and always by getInactiveColor.
	 */
	private static final float DEFAULT_DISABLED_ALPHA = 0.38f;

	private ThemeUtils() {
	}

	/** The resource an attribute of the theme refers to; 0 when absent. */
	static int resolveAttributeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour an attribute of the theme holds; 0 when absent. */
	static int resolveAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The attribute counts only when it resolves to one of the colour int types; any other
		// value type, such as a string, gives 0.
		boolean colour = context.getTheme().resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
		return colour ? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	static int getTextColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/** The colour at the theme's disabled alpha. */
	static int getDimmedColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		try {
			float alpha = values.getFloat(0, DEFAULT_DISABLED_ALPHA);
			// Keeps the RGB bits and scales only the alpha byte: an opaque 0xFF202020 at 0.38 gets
			// round(255 × 0.38) = 97 = 0x61, giving 0x61202020.
			return (color & 0x00FFFFFF) | Math.round(Color.alpha(color) * alpha) << 24;
		} finally {
			values.recycle();
		}
	}

	/** The background colour that a theme declares. */
	static int getThemeColor(Context context, int themeRes) {
		TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** A readable icon colour on the background: light on dark, dark on light. */
	static int getActiveColor(int background) {
		// Weighted brightness scaled to 0..1. Pure red 0xFFFF0000 gives 0.299, which is under 0.5,
		// so the light colour is returned.
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
		return luminance < 0.5 ? 0xDFFFFFFF : 0xDE000000;
	}

	/** The active colour, dimmed. */
	static int getInactiveColor(int themeColor, int active) {
		// Scales the active colour's alpha by the fixed factor: 0xDE000000 has alpha 222,
		// round(222 × 0.38) = 84 = 0x54, giving 0x54000000.
		return (active & 0x00FFFFFF) | Math.round(Color.alpha(active) * DEFAULT_DISABLED_ALPHA) << 24;
	}
}
