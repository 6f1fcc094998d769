package com.mivorio.dev455392.app969479;

final class Audio529128$17 implements TrackInfoCallback {

	final Audio529128 owner;
	final AudioItem item;
	
	Audio529128$17(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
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
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.loadImage();
		owner.mShowingTrackInfo = true;
		owner.removeLoadService();
		owner.showDialog(2);
	}
}
