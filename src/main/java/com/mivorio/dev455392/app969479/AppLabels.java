/*
 * Resolves the app's display name: a nonzero label resource id is read as a string, and an id of
 * zero falls back to the label the package manager reports.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;

/**
 * The app's name for titles and share texts.
 */
public final class AppLabels {
	private AppLabels() {
	}

	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		return id != 0 ? context.getString(id) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
