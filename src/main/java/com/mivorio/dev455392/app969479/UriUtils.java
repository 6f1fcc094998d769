/*
 * Static helpers for the page's links: they decide by scheme whether the WebView loads a link, and
 * turn uris into shorter display text or a dial uri.
 */
package com.mivorio.dev455392.app969479;

import android.net.Uri;

import java.util.Arrays;

/**
 * Classifies and formats the web page's links.
 */
public final class UriUtils {
	private static final int DISPLAY_LENGTH = 60;

	private UriUtils() {
	}

	public static boolean isIntentUri(Uri uri) {
		return "intent".equals(uri.getScheme());
	}

	/** The uri without its "scheme://" prefix. */
	public static String getDisplayUrl(Uri uri) {
		// Only a leading scheme followed by "://" is stripped, so "mailto:" or "tel:" uris keep
		// their scheme.
		return uri.toString().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
	}

	public static String formatForDisplay(String text) {
		// Longer text is cut to 59 characters plus an ellipsis, so the result is at most 60
		// characters long.
		return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}

	public static Uri toDialUri(Uri uri) {
		return Uri.parse("tel:" + uri.getSchemeSpecificPart());
	}

	/** Links the WebView shows itself. */
	public static boolean shouldLoadInWebView(Uri uri) {
		return Arrays.asList("http", "https", "file", "about", "data", "javascript").contains(uri.getScheme());
	}
}
