/*
 * Runnable posted against the owner activity that opens the track info dialog with only the item's
 * title and description, blanking every other field so nothing from an earlier track remains.
 */
package com.mivorio.dev455392.app969479;

final class Audio529128EmptyTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio529128 owner;
	
	Audio529128EmptyTrackInfoTask(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endTrackInfoRequest();
		// The dialog is prepared before the fields are set here, while the tag-read callback
		// prepares it after refreshing.
		owner.prepareTrackInfoDialog();
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.refreshTrackInfoDialog();
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
