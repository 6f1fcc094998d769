/*
 * Runnable that fills the activity's track info fields from the audio item alone, leaving artist,
 * album, year and Shoutcast empty, and then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev455392.app969479;

final class Audio529126EmptyTrackInfoTask implements Runnable {

    Audio529126EmptyTrackInfoTask(final Audio529126 mainActivity,
    		final AudioItem audioItem)
    {
        activity = mainActivity;
        item = audioItem;
    }

	@Override
	public void run() {
		// Dialog 3 is replaced by the track info dialog 2
		activity.removeDialog(3);
		activity.endTrackInfoRequest();
		// The dialog is prepared here, before the fields are set, whereas the callback variant
		// prepares it after refreshing.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
    private final Audio529126 activity;
    private final AudioItem item;

}
