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
			return (color & 0x00FFFFFF) | Math.round(Color.alpha(color) * alpha) << 24;
		} finally {
			values.recycle();
		}
	}
}
