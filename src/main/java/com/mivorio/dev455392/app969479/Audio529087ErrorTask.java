/*
 * Runnable that removes dialog 3 on the activity and shows a long toast about failed track info.
 */
package com.mivorio.dev455392.app969479;

import android.widget.Toast;

final class Audio529087ErrorTask implements Runnable {
	final Audio529087 outer;
	
	Audio529087ErrorTask(Audio529087 activity) {
		outer = activity;
	}
	
	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
