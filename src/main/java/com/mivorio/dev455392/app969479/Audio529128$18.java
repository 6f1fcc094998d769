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
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.loadImage();
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
