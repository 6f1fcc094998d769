package com.mivorio.dev455392.app969479;

final class Audio529128$18 implements Runnable {

	final AudioItem item;
	final Audio529128 owner;
	
	Audio529128$18(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.removeLoadService();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadImage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
