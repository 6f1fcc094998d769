package com.mivorio.dev455392.app969479;

/**
 * Passes metadata for the item fixed at construction to showTrackInfo.
 */
final class Audio529126PathPickerListener implements RemoteInfoLoader.PathPickerListener {

    Audio529126PathPickerListener(final com.mivorio.dev455392.app969479.Audio529126 mainActivity,
    		final AudioItem audioItem) {
        applicationObj = mainActivity;
        item = audioItem;
    }

    @Override
    public void onMetadataLoaded(FileEntry streamMetadata) {
    	applicationObj.showTrackInfo(item, streamMetadata);
    }
    
    @Override
    public void onLoadFailed(String s, int i) {
		// Keep the response only for error codes -3 and -1
		if (i != -3 && i != -1) return;		
		
		// The text from any other error code is dropped.
		applicationObj.lastBadHtml = s;
		return;
    }
	
    private final com.mivorio.dev455392.app969479.Audio529126 applicationObj;
    private final AudioItem item;
	  
}
