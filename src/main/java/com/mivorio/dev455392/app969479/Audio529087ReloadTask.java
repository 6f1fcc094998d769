/*
 * Runnable that shows the track-info dialog with only the item's title and description. Artist,
 * album, year and shoutcast are blanked. It ends the pending request, removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev455392.app969479;

final class Audio529087ReloadTask implements Runnable {
	final Audio529087 outer;
	final AudioItem item;
	
	Audio529087ReloadTask(Audio529087 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Unlike the info listener, prepareTrackInfoDialog runs here before the fields are assigned.
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The refresh comes after every field is assigned, so the dialog shows the new values.
		outer.refreshTrackInfoDialog();
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
