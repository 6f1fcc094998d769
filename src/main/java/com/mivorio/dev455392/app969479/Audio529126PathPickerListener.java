package com.mivorio.dev455392.app969479;

/**
 * Passes metadata for the item fixed at construction to showTrackInfo.
 */
final class Audio529126PathPickerListener implements RemoteInfoLoader.PathPickerListener {

    Audio529126PathPickerListener(final Audio529126 mainActivity,
    		final AudioItem audioItem) {
        activity = mainActivity;
        item = audioItem;
    }

    @Override
    public void onMetadataLoaded(FileEntry streamMetadata) {
    	activity.showTrackInfo(item, streamMetadata);
    }
    
    @Override
    public void onLoadFailed(String url, int reason) {
		// Keep the url only for error codes -3 and -1
		if (reason != -3 && reason != -1) return;		
		
		// The url from any other error code is dropped.
		activity.lastBadHtml = url;
		return;
    }
	
    private final Audio529126 activity;
    private final AudioItem item;
	  
}
