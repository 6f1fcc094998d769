/*
 * Keeps per-URL entries in a concurrent map and creates each entry lazily on the first setter
 * call. Getters never return null, because a missing key yields the shared empty CacheItem. The
 * whole map is saved as one JSON object keyed by URL, with state, complete, filePath and progress
 * fields. Paths for new downloads are built from the SHA-1 of the URL plus the extension guessed
 * from it.
 */
package com.mivorio.dev455392.app969479;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory index of one cache file: stream URL to CacheItem. Loader, saver, updater and the
 * service use maps from several threads.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String source, String safePath, boolean deleteSucceeded);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public DeleteListener deleteListener;
	public StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Copies the other map's entries into this one; the other map's entry wins on a clash. */
	public void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public CacheItem getItem(String key) {
		// ConcurrentHashMap rejects null keys, hence the explicit check. An unknown key gets the
		// shared empty item: state NONE, not complete, progress 0.
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(String key) {
		// An empty key counts as absent even if an entry was stored under it.
		return key != null && key.length() > 0 && items.containsKey(key);
	}

	public boolean isCached(String key) {
		return getItem(key).complete;
	}

	/** The cached file's path. A key with no entry that is itself an absolute path is returned as it is. */
	public String getPath(String key) {
		if (hasItem(key)) return getItem(key).filePath;
		// Example: an unknown key "/sdcard/a.mp3" is returned as it is, while an unknown http URL
		// yields an empty string.
		return key != null && key.startsWith("/") ? key : "";
	}

	public void setPath(String key, String path) {
		obtain(key).filePath = path;
	}

	public String buildPath(String key) {
		// Example: for a URL ending in song.mp3 the guessed name is song.mp3 and the last dot
		// gives ".mp3". The path is then the cache folder, a slash, the SHA-1 hex of the whole URL
		// and ".mp3".
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		return getDirectory() + "/" + sha1(key) + (dot >= 0 ? name.substring(dot) : "");
	}

	/** The cache folder: under the app's temporary directory, which Android sets to its cache dir. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	public void setStatus(String key, CacheItem.Status status) {
		obtain(key).state = status;
		// Copied to a local so that clearing the field from another thread between the check and
		// the call cannot cause a NullPointerException.
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).state;
	}

	public void setCached(String key, boolean cached) {
		obtain(key).complete = cached;
	}

	public void setProgress(String key, int value) {
		obtain(key).progress = value;
	}

	private CacheItem obtain(String key) {
		// On first use a blank entry is stored, so after any setter the key is present.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void write(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Only these four fields are persisted; the listeners are not part of the file.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("complete", item.complete)
						.put("filePath", item.filePath).put("progress", item.progress));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.obtain(key);
				// valueOf throws IllegalArgumentException for an unknown state name. The catch
				// below turns that into IOException, along with any missing or mistyped field.
				item.state = CacheItem.Status.valueOf(entry.getString("state"));
				item.complete = entry.getBoolean("complete");
				item.filePath = entry.getString("filePath");
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Each byte becomes two lowercase hex digits, so the 20-byte digest gives 40
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
