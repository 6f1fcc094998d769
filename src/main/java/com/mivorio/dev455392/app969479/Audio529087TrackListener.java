package com.mivorio.dev455392.app969479;

/**
 * Forwards path picker results for one item to Audio529087.
 */
final class Audio529087TrackListener implements RemoteInfoLoader.PathPickerListener {
	final Audio529087 outer;
	final AudioItem item;

	Audio529087TrackListener(Audio529087 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final FileEntry fileEntry) {
		outer.showTrackInfo(item, fileEntry);
	}

	/**
	 * Only statuses -3 and -1 keep the failed url on outer; all other errors are ignored.
	 */
	@Override public final void onLoadFailed(final String url, final int status) {
		switch(status) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}
};
