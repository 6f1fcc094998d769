/*
 * Failure path of a track info request, run as a Runnable against the owner activity, which is the
 * only state it holds.
 */
package com.mivorio.dev455392.app969479;

import android.widget.Toast;

final class Audio529128UnableTrackInfoTask implements Runnable {

	final Audio529128 owner;
	
	Audio529128UnableTrackInfoTask(Audio529128 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 before telling the user that track info could not be loaded.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
