/*
 * Helpers that start other apps: a plain VIEW for a URL, a SENDTO or VIEW intent chosen by scheme,
 * and a parsed intent: URI with a browser fallback.
 */
package com.mivorio.dev455392.app969479;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links in other apps.
 */
public final class IntentUtils {
	private IntentUtils() {
	}

	/** Views the URL in another app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** An intent for the uri: SENDTO for sms and smsto, else VIEW. */
	public static Intent createIntent(Uri uri, String scheme) {
		// The match is case-sensitive, so "SMS" gets VIEW.
		boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Starts an intent: URI as a browsable intent of another app, or else opens its
	 * browser_fallback_url. False when nothing started.
	 */
	public static boolean startIntentUri(Activity activity, Uri uri) {
		Intent intent;
		try {
			intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return false;
		}
		// BROWSABLE plus a cleared component and selector leave the choice to activities that
		// accept browsable intents, whatever the URI named.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// The fallback is an extra parsed out of the URI itself, such as its
			// S.browser_fallback_url part, and it is opened as a plain VIEW.
			String fallback = intent.getStringExtra("browser_fallback_url");
			if (fallback == null) return false;
			try {
				openUrl(activity, fallback);
				return true;
			} catch (ActivityNotFoundException e2) {
				return false;
			}
		}
	}
}
