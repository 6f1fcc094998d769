/*
 * Runnable that closes dialog 3 and reports, with a long toast, that track info could not be
 * obtained, leaving the activity's track info fields untouched.
 */
package com.mivorio.dev455392.app969479;

import android.widget.Toast;

final class Audio529126UnableTrackInfoTask implements Runnable {

	Audio529126UnableTrackInfoTask(final Audio529126 mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		// No track info dialog is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio529126 activity;
}
