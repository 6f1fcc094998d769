package com.mivorio.dev455392.app969479;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio529087InfoListener implements TrackInfoCallback {
	final Audio529087 outer;
	final AudioItem item;
	
	Audio529087InfoListener(Audio529087 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed first. Artist, album and year become empty when trackInfo is null, and the
	 * shoutcast field is always cleared.
	 */
	@Override public final void onInfoReceived(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} 
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoDialog();
		outer.trackInfoShowing = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
};
