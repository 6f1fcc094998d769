/*
 * Bridges a finished tag read to the owner's track info dialog. It dismisses dialog 3, ends the
 * pending request, fills the fields from the item and the tags, then shows dialog 2.
 */
package com.mivorio.dev455392.app969479;

final class Audio529128TrackInfoCallback implements TrackInfoCallback {

	final Audio529128 owner;
	final AudioItem item;
	
	Audio529128TrackInfoCallback(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.endTrackInfoRequest();
		owner.mTrackInfoTitle = item.title;
		// A null trackInfo still opens the info dialog, with artist, album and year blanked so
		// that no values from an earlier track remain.
		if (trackInfo == null) {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		} else {
			owner.mTrackInfoArtist = trackInfo.artist;
			owner.mTrackInfoAlbum = trackInfo.album;
			owner.mTrackInfoYear = trackInfo.year;
		}
		// On this path the shoutcast field is always blanked, whatever the tags contain.
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.refreshTrackInfoDialog();
		// The flag and the prepared dialog are both in place before showDialog opens dialog 2.
		owner.mShowingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
