/*
 * Returns STREAM for every context; nothing is read from preferences.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;

/**
 * The pages' player preference. The app has no setting for it: tracks are streamed.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
