/*
 * Receives the outcome of a remote metadata lookup for one item. Success opens that item's track
 * info on the owner, and two of the failure reasons store the URL on the owner.
 */
package com.mivorio.dev455392.app969479;

final class Audio529128PathPickerListener implements RemoteInfoLoader.PathPickerListener {

	final Audio529128 owner;
	final AudioItem item;
	
	Audio529128PathPickerListener(Audio529128 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onLoadFailed(String url, int reason) {
		// Only reasons -3 and -1 record the URL. Other failure reasons are ignored here.
		if (reason == -3 || reason == -1) {
			// Remember the URL that failed to load.
			owner.mLastBadHtml = url;
		}
	}

	@Override
	public final void onMetadataLoaded(FileEntry metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
