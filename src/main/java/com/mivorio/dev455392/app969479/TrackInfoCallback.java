/*
 * Single-method callback through which a tag lookup hands back its result.
 */
package com.mivorio.dev455392.app969479;

interface TrackInfoCallback {
	/** The track's tags, or null when none could be read. */
	void onInfoReceived(TrackInfo info);
}
