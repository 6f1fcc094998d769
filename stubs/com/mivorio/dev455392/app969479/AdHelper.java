// Stand-in for the ad service: the app has no ad SDK, so every ad slot stays empty and hidden.
package com.mivorio.dev455392.app969479;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	public static void loadAd(Activity activity, LinearLayout container, AdConstants.AdPosition position) {
		loadContentAd(activity, container);
	}

	public static void onActivityRestart() {
	}
}
