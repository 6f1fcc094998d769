package com.mivorio.dev455392.app969479;

/**
 * Shows dialog 2 for the item with only title and description filled.
 */
final class Audio529087ReloadTask implements Runnable {
	final Audio529087 outer;
	final AudioItem item;
	
	Audio529087ReloadTask(Audio529087 this_, AudioItem item) {
		outer = this_;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Unlike the info listener, access$5500 runs here before the fields are assigned.
		outer.removeDialog(3);
		Audio529087.access$5300(outer);
		Audio529087.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio529087.access$5100(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
