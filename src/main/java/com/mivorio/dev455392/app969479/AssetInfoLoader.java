/*
 * Reads the tags of a bundled asset off the main thread and hands the result, or null on any I/O
 * or runtime failure, to the callback once the task completes.
 */
package com.mivorio.dev455392.app969479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
class AssetInfoLoader extends InfoLoader<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor fd = fds[0]) {
			// Offset and length are passed because an asset descriptor can point into a larger
			// packed file rather than a file of its own.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return LocalInfoLoader.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			LocalInfoLoader.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onInfoReceived(info);
	}
}
