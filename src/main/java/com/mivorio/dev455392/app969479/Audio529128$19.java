package com.mivorio.dev455392.app969479;

import android.widget.Toast;

final class Audio529128$19 implements Runnable {

	final Audio529128 owner;
	
	Audio529128$19(Audio529128 audio529128) {
		owner = audio529128;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 before telling the user that track info could not be loaded.
		owner.removeDialog(3);
		final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
