package com.mivorio.dev455392.app969479;

import android.widget.Toast;

final class Audio529126UnableTrackInfoTask implements Runnable {

	Audio529126UnableTrackInfoTask(final com.mivorio.dev455392.app969479.Audio529126 mainActivity) {
		applicationObj = mainActivity;
	}

	@Override
	public void run() {
		applicationObj.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG. No track info dialog is shown.
		Toast.makeText(applicationObj, R.string.unable_to_get_track_info, 1).show();
	}

	private final com.mivorio.dev455392.app969479.Audio529126 applicationObj;
}
