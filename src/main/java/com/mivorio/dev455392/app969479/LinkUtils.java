/*
 * Both methods return the uri they get unchanged; the code passed to prepare is ignored.
 */
package com.mivorio.dev455392.app969479;

import android.net.Uri;

/**
 * Prepares links before they go to another app. The app adds nothing to them.
 */
public final class LinkUtils {
	private LinkUtils() {
	}

	public static Uri prepare(Uri uri, int code) {
		return uri;
	}

	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
