/*
 * Opens the track with MediaMetadataRetriever on a worker thread, reads its artist, album and
 * year, and passes the result to the callback on the main thread. Any failure gives the callback
 * null, and the retriever is released in every case.
 */
package com.mivorio.dev455392.app969479;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a file path or an http(s) URL.
 */
class LocalInfoLoader extends InfoLoader<String, TrackInfo> {
	private final TrackInfoCallback callback;

	LocalInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// URLs go through the overload that takes request headers, here an empty map; anything
			// else is taken as a file path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onInfoReceived(info);
	}

	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	private static String text(String tag) {
		// Missing tags become "", so callers need no null checks.
		return tag != null ? tag : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Nothing to free
		}
	}
}
