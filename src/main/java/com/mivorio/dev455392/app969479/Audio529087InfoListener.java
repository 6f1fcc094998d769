package com.mivorio.dev455392.app969479;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio529087InfoListener implements TrackInfoCallback {
	final Audio529087 outer;
	final AudioItem item;
	
	Audio529087InfoListener(Audio529087 this_, AudioItem item) {
		outer = this_;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed first. Artist, album and year become empty when ti is null, and the
	 * shoutcast field is always cleared.
	 */
	@Override public final void onInfoReceived(final TrackInfo ti) {
		outer.removeDialog(3);
		Audio529087.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} 
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio529087.access$5100(outer);
		outer.trackInfoShowing = true;
		Audio529087.access$5500(outer);
		outer.showDialog(2);
	}
};
