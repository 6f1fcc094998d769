package com.mivorio.dev455392.app969479;

/**
 * Forwards path picker results for one item to Audio529109.
 */
final class Audio529109TrackListener implements RemoteInfoLoader.PathPickerListener {
	final Audio529109 outer;
	final AudioItem item;

	Audio529109TrackListener(Audio529109 this_, AudioItem item) {
		outer = this_;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final FileEntry fileEntry) {
		Audio529109.access$3300(outer, item, fileEntry);
	}

	/**
	 * Only statuses -3 and -1 keep the returned html on outer; all other errors are ignored.
	 */
	@Override public final void onLoadFailed(final String html, final int status) {
		switch(status) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
};
