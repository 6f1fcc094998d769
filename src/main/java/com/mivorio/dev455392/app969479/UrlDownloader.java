/*
 * Streams an HTTP response into a file while a listener is told the size, polled for progress and
 * allowed to cancel. open resolves redirects and rejects codes outside 2xx. download then checks
 * the content type and copies the body to a sibling ".part" file. The target is replaced only when
 * the copy ran to the end without being stopped. The connection is always disconnected, whether
 * the copy succeeds, stops or throws.
 */
package com.mivorio.dev455392.app969479;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection. The data goes to a ".part" file that is
 * renamed once complete.
 */
public final class UrlDownloader {

	public interface ProgressListener {
		void setTotalBytes(long total);

		int getUpdateThreshold();

		/** Returns true to stop the download. */
		boolean onProgress(long bytesSoFar);
	}

	private static final int MAX_REDIRECTS = 5;

	private UrlDownloader() {
	}

	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = open(fromUri, acceptHeader);
		try {
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
			}
			// getContentLengthLong is -1 when the server sends no length, so the listener must
			// accept -1.
			listener.setTotalBytes(connection.getContentLengthLong());
			File partFile = new File(toFile.getPath() + ".part");
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[16384];
				// The first report comes once the threshold is reached, and each later one comes a
				// threshold beyond the last report. With a 100000 threshold and full 16384-byte
				// reads, reports fall at 114688 and then at 229376.
				long total = 0, nextReport = listener.getUpdateThreshold();
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (total >= nextReport) {
						nextReport = total + listener.getUpdateThreshold();
						if (listener.onProgress(total)) {
							stopped = true;
							break;
						}
					}
				}
				// Unless the copy was already stopped, a last report gives the full count, so a
				// short file or the final partial stretch is still reported and can still be
				// cancelled.
				if (!stopped && listener.onProgress(total)) stopped = true;
			}
			// The streams are closed by this point, so the partial file can be deleted; a stop
			// returns normally and leaves toFile as it was.
			if (stopped) {
				partFile.delete();
				return;
			}
			// An existing target is deleted before the rename; if either step fails, the method
			// throws and the .part file stays on disk.
			if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Opens the URL, following redirects by hand so that http and https may switch. */
	private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
		URL url = new URL(uri);
		// Each pass makes one request, and i counts the redirects followed so far.
		for (int i = 0; ; i++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// A 3xx with a Location is followed at most five times; a sixth redirect, or a 3xx
			// without a Location, falls through to the status check and throws.
			if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null && i < MAX_REDIRECTS) {
				// Location is resolved against the current URL, so a relative "/a.mp3" keeps the
				// host and scheme, while an absolute one may change scheme.
				url = new URL(url, connection.getHeaderField("Location"));
				connection.disconnect();
				continue;
			}
			if (code < 200 || code >= 300) {
				connection.disconnect();
				// The message names the uri first requested, not the redirect target.
				throw new IOException("HTTP " + code + " for " + uri);
			}
			return connection;
		}
	}
}
