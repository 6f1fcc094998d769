/*
 * Fetches a stream server's /7.html page on a worker thread, strips its tags and splits the text
 * into seven comma-separated fields. The listener always gets onMetadataLoaded on the main thread.
 * On failure, onLoadFailed comes first with the reason, and the entry passed on is the shared
 * empty one.
 */
package com.mivorio.dev455392.app969479;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status line from its server's /7.html page: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
class RemoteInfoLoader extends InfoLoader<String, FileEntry> {

	interface PathPickerListener {
		void onMetadataLoaded(FileEntry entry);

		/** reason -1: the page could not be read; -3: it is not a status line. */
		void onLoadFailed(String url, int reason);
	}

	private final PathPickerListener listener;
	/**
	 * url and failure are both set in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after it.
	 */
	private String url;
	private int failure;

	RemoteInfoLoader(PathPickerListener listener) {
		this.listener = listener;
	}

	@Override
	protected FileEntry doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Resolving "/7.html" against the stream URL keeps its scheme, host and port and
			// replaces the path, so a stream on port 8000 at /live is asked for /7.html on that
			// same host and port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Stream servers answer a browser only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
			} finally {
				connection.disconnect();
			}
			// The split makes at most 7 pieces, so commas inside the title stay in it:
			// "5,1,9,100,4,128,A, B" gives the title "A, B".
			String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				failure = -3;
				return null;
			}
			FileEntry entry = new FileEntry();
			entry.currentListeners = Integer.parseInt(fields[0].trim());
			entry.status = Integer.parseInt(fields[1].trim());
			entry.peakListeners = Integer.parseInt(fields[2].trim());
			entry.maxListeners = Integer.parseInt(fields[3].trim());
			entry.uniqueListeners = Integer.parseInt(fields[4].trim());
			entry.bitrate = Integer.parseInt(fields[5].trim());
			entry.songTitle = fields[6].trim();
			return entry;
		} catch (NumberFormatException e) {
			failure = -3;
		} catch (IOException e) {
			failure = -1;
		}
		return null;
	}

	@Override
	protected void onPostExecute(FileEntry entry) {
		if (entry == null) {
			listener.onLoadFailed(url, failure);
			entry = FileEntry.empty();
		}
		listener.onMetadataLoaded(entry);
	}
}
