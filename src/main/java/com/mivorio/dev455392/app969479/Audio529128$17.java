package com.mivorio.dev455392.app969479;

final class Audio529128$17 implements TrackInfoCallback {

	final Audio529128 owner;
	final AudioItem item;
	
	Audio529128$17(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the info dialog, with artist, album and year blanked so
		// that no values from an earlier track remain.
		if (trackInfo == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadImage();
		owner.showingTrackInfo = true;
		owner.removeLoadService();
		owner.showDialog(2);
	}
}
