package com.mivorio.dev455392.app969479;

/**
 * Gives the same blank result as a null TrackInfo, except that prepareTrackInfoDialog runs before
 * the fields are set.
 */
final class Audio529126EmptyTrackInfoTask implements Runnable {

    Audio529126EmptyTrackInfoTask(final com.mivorio.dev455392.app969479.Audio529126 mainActivity,
    		final AudioItem audioItem)
    {
        applicationObj = mainActivity;
        item = audioItem;
    }

	@Override
	public void run() {
		// Dialog 3 is replaced by the track info dialog 2
		applicationObj.removeDialog(3);
		applicationObj.endTrackInfoRequest();
		applicationObj.prepareTrackInfoDialog();
		applicationObj.trackInfoTitle = item.title;
		applicationObj.trackInfoArtist = "";
		applicationObj.trackInfoAlbum = "";
		applicationObj.trackInfoYear = "";
		applicationObj.trackInfoShoutcast = "";
		applicationObj.trackInfoDescription = item.description;
		applicationObj.refreshTrackInfoDialog();
		applicationObj.showingTrackInfo = true;
		applicationObj.showDialog(2);
	}
	
    private final com.mivorio.dev455392.app969479.Audio529126 applicationObj;
    private final AudioItem item;

}
