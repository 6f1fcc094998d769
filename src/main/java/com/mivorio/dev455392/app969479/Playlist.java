/*
 * Holds a page's tracks in list order plus a separate play order of list positions, and moves
 * currentIndex along it with next and previous under the repeat and shuffle modes.
 * PlaylistExpander gathers tracks from resource arrays or by downloading .m3u and .pls files, and
 * build turns them into a Playlist. PlaylistStore writes one to a private JSON file and reads it
 * back in two calls, readHeader then readPlaylist. The volatile flags of both helpers let another
 * thread poll their progress and ask for cancellation.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks with its current index, play order and modes. Indexes are list
 * positions; next and previous follow the shuffled order only in SHUFFLE mode.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrigin { AUTOMATIC }

	/** What moves the list on: the user, or the end of a track. */
	public enum TriggerType { MANUAL, COMPLETION }

	// The owner page's class name
	public String id;
	public String name;
	// Asset folder of the tracks
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	// Carried over from list to list by the playlist managers
	public int currentTrack;
	public long playbackPosition;
	public String artist, album, imageUrl, genre, settings, options, extras, iconName, appName, serviceName, userName;

	/**
	 * items and order always grow together in add, so order.length equals size().
	 */
	private final List<AudioItem> items = new ArrayList<>();
	// List positions in play order
	private Integer[] order = new Integer[0];
	/**
	 * -1 means no current track; next from -1 starts at the first position of the play order.
	 */
	private int currentIndex = -1;

	public static boolean isDebugEnabled() {
		return false;
	}

	/** True when an entry of the track types array must be expanded into tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Only the types array is read, and one PLAYLIST entry is enough.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameTrack, and the first equal entry wins; -1 when there is
			// none.
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * Moves one step along the play order. At the end of a track, ONE_TRACK repeats it. Past the
	 * last track the list starts again when repeating all tracks or moved by the user; otherwise
	 * the index becomes -1: the end is reached.
	 */
	public void next(TriggerType trigger) {
		// Only a completed track under ONE_TRACK stays put; a manual next still moves on.
		if (trigger == TriggerType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
		Integer[] order = playOrder();
		// indexOf gives -1 for an index not in the order, so position becomes 0, the first track.
		// Example: with order [2,0,1] and current 0, position is 2 and the index becomes 1; from
		// 1, position 3 is past the end.
		int position = Arrays.asList(order).indexOf(currentIndex) + 1;
		if (position < order.length) {
			currentIndex = order[position];
		} else {
			// Past the end, a completion under OFF gives -1, ending playback, while a manual next
			// returns to order[0]; an empty order gives -1 in every mode.
			boolean wrap = order.length > 0 && (repeatMode == RepeatMode.ALL_TRACKS || trigger == TriggerType.MANUAL);
			currentIndex = wrap ? order[0] : -1;
		}
	}

	/** Moves one step back along the play order; before the first track, to the last. */
	public void previous() {
		Integer[] order = playOrder();
		if (order.length == 0) return;
		// From the first position, or from an index not in the order, position is negative and the
		// last track is chosen: with order [2,0,1] and current 2, the index moves to 1.
		int position = Arrays.asList(order).indexOf(currentIndex) - 1;
		currentIndex = order[position >= 0 ? position : order.length - 1];
	}

	/** The shuffled order in SHUFFLE mode, list order otherwise. */
	private Integer[] playOrder() {
		// In other modes the stored shuffle is kept but ignored, so switching back to SHUFFLE
		// restores it.
		if (shuffleMode == ShuffleMode.SHUFFLE) return order;
		Integer[] listOrder = new Integer[order.length];
		// Identity order, such as [0,1,2] for three tracks, whatever the shuffled array holds.
		for (int i = 0; i < listOrder.length; i++) listOrder[i] = i;
		return listOrder;
	}

	/** Makes a new random play order. */
	public void shuffle() {
		// Arrays.asList is backed by the array, so shuffling the list reorders order in place;
		// currentIndex keeps pointing at the same list position.
		Collections.shuffle(Arrays.asList(order));
	}

	public boolean hasSameOrder(Playlist other) {
		// && binds tighter than ||: either the same object, or equal uris in the same positions
		// with the same play order.
		return other == this || contentEquals(other) && Arrays.equals(order, other.order);
	}

	public boolean contentEquals(Playlist other) {
		// Compares uris position by position; a null other or a different size is never equal.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).uri.equals(other.items.get(i).uri)) return false;
		}
		return true;
	}

	public boolean isSameSource(Playlist other) {
		// A null id never matches, even against another null id.
		return other != null && id != null && id.equals(other.id);
	}

	private void add(AudioItem item) {
		items.add(item);
		// The new slot gets its own list position at the end, so a shuffled order keeps its
		// shuffle: [2,0,1] becomes [2,0,1,3].
		order = Arrays.copyOf(order, order.length + 1);
		order[order.length - 1] = order.length - 1;
	}

	/**
	 * Builds a Playlist: from the page's resource arrays at once, or, on a playlist manager's
	 * worker thread, by expanding entries of type PLAYLIST into the stream tracks they list.
	 */
	public static class PlaylistExpander {
		public String name, ownerClassName;
		public PlaylistOrigin origin;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public AudioService.PlaybackState state;
		public int currentTrack;
		public long playbackPosition;
		public String artist, album, imageUrl, genre, settings, options, extras, iconName, appName, serviceName, userName;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Written by the expanding thread and read by other threads through isPending, isRunning
		 * and isCancelled, or set through cancel.
		 */
		private volatile boolean running, done, cancelled, failed;

		/**
		 * Leaves the name and owner null, so a built list gets a null id, which never matches in
		 * isSameSource.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.ownerClassName = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			String[] typeNames = context.getResources().getStringArray(types);
			String[] fileNames = context.getResources().getStringArray(files);
			// The files, titles, descriptions and types arrays are matched by index; any of them
			// shorter than files throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < fileNames.length; i++) {
				items.add(new AudioItem(fileNames[i], context.getResources().getStringArray(titles)[i],
						context.getResources().getStringArray(descriptions)[i], AudioItem.Type.parse(typeNames[i])));
			}
			return this;
		}

		/** Adds the entries, resolving each PLAYLIST entry through the network. Never throws. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				// cancel stops the loop between entries; the tracks added so far stay, and build
				// still returns them because cancelling is not a failure.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					if (type != AudioItem.Type.PLAYLIST) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					// One PLAYLIST entry gives one STREAM track per URL in its file, each reusing
					// the entry's title and description; a file with no URLs adds nothing.
					for (String url : readPlaylistFile(files[i])) {
						items.add(new AudioItem(url, titles[i], descriptions[i], AudioItem.Type.STREAM));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			running = false;
			done = true;
			return this;
		}

		/** The stream URLs of an .m3u or .pls file: its lines, or its FileN= values, that hold a URL. */
		private List<String> readPlaylistFile(String url) throws IOException {
			List<String> urls = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					// A .pls line made of "File1=" and a URL loses its prefix, which is matched in
					// any case; .m3u lines are kept as they are, and lines without http(s), such
					// as #EXTINF, are dropped.
					line = line.trim().replaceFirst("^(?i)File\\d+=", "");
					if (line.startsWith("http://") || line.startsWith("https://")) urls.add(line);
				}
			}
			return urls;
		}

		/** The list; null when expand() failed. */
		public Playlist build() {
			if (failed) return null;
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.name = name;
			// The folder is the name up to its last slash: "music/rock/list" gives "music/rock",
			// and a name without a slash gives "".
			playlist.folder = name != null && name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "";
			// Null modes and a null state keep the Playlist defaults SEQUENTIAL, OFF and Stopped.
			if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
			if (repeatMode != null) playlist.repeatMode = repeatMode;
			if (state != null) playlist.state = state;
			playlist.currentTrack = currentTrack;
			playlist.playbackPosition = playbackPosition;
			playlist.artist = artist;
			playlist.album = album;
			playlist.imageUrl = imageUrl;
			playlist.genre = genre;
			playlist.settings = settings;
			playlist.options = options;
			playlist.extras = extras;
			playlist.iconName = iconName;
			playlist.appName = appName;
			playlist.serviceName = serviceName;
			playlist.userName = userName;
			// add builds the identity order as it goes, and SHUFFLE then scrambles it once.
			for (AudioItem item : items) playlist.add(item);
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public boolean isPending() {
			// True only before expand has run; after it, done stays true.
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistStore {
		public enum CancelMode { NONE, CANCELLED }

		/**
		 * Another thread may set CANCELLED, and reading stops at the next buffer or item.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		public long timestamp;
		private Playlist playlist;
		private JSONObject content;
		/**
		 * readHeader sets only running, while readPlaylist and save also set done, so isPending
		 * stays true after a readHeader on its own.
		 */
		private volatile boolean running, done, failed;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !done;
		}

		/** Reads the file and its save time; FileNotFoundException when there is none. */
		public void readHeader(Context context, String filename) throws IOException {
			running = true;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads the whole file into memory, 8 KB at a time, checking for cancellation
				// between reads.
				for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
				// A cancelled read leaves content and timestamp as they were and reports no
				// failure.
				if (isCancelled()) return;
				content = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = content.getLong("timestamp");
			} catch (JSONException e) {
				failed = true;
				// Bad JSON, including a missing timestamp, is rethrown as IOException so callers
				// handle one failure type.
				throw new IOException(e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				running = false;
			}
		}

		/** The playlist of the content that readHeader read. */
		public Playlist readPlaylist(Context context) throws IOException {
			running = true;
			try {
				// Needs a prior successful readHeader: with content null this throws a
				// NullPointerException, which ends up as IOException below.
				JSONObject json = content.getJSONObject("playlist");
				// optString with a null default turns absent keys into null; org.json's put leaves
				// out keys whose value is null, so null fields written by save read back as null.
				PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
				expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				expander.state = AudioService.PlaybackState.valueOf(json.getString("state"));
				expander.currentTrack = json.getInt("currentTrack");
				expander.playbackPosition = json.getLong("playbackPosition");
				JSONObject texts = json.getJSONObject("texts");
				expander.artist = texts.optString("artist", null);
				expander.album = texts.optString("album", null);
				expander.imageUrl = texts.optString("imageUrl", null);
				expander.genre = texts.optString("genre", null);
				expander.settings = texts.optString("settings", null);
				expander.options = texts.optString("options", null);
				expander.extras = texts.optString("extras", null);
				expander.iconName = texts.optString("iconName", null);
				expander.appName = texts.optString("appName", null);
				expander.serviceName = texts.optString("serviceName", null);
				expander.userName = texts.optString("userName", null);
				JSONArray items = json.getJSONArray("items");
				// Cancellation stops adding items partway.
				for (int i = 0; i < items.length() && !isCancelled(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
							entry.getString("description"), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = entry.getString("artist");
					item.album = entry.getString("album");
					item.year = entry.getString("year");
					expander.items.add(item);
				}
				// build shuffles in SHUFFLE mode, but the saved order below replaces that shuffle,
				// and currentIndex is restored as saved.
				Playlist result = expander.build();
				JSONArray order = json.getJSONArray("order");
				// The saved order must have no more entries than there are items, or the write
				// throws and becomes IOException.
				for (int i = 0; i < order.length(); i++) result.order[i] = order.getInt(i);
				result.currentIndex = json.getInt("currentIndex");
				return result;
			} catch (JSONException | RuntimeException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				running = false;
				done = true;
			}
		}

		/** Writes the playlist, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			running = true;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The save time is taken before writing, so a later readHeader returns this stamp.
				timestamp = System.currentTimeMillis();
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject texts = new JSONObject().put("artist", playlist.artist).put("album", playlist.album)
						.put("imageUrl", playlist.imageUrl).put("genre", playlist.genre).put("settings", playlist.settings)
						.put("options", playlist.options).put("extras", playlist.extras).put("iconName", playlist.iconName)
						.put("appName", playlist.appName).put("serviceName", playlist.serviceName).put("userName", playlist.userName);
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("state", playlist.state.name()).put("currentTrack", playlist.currentTrack)
						.put("playbackPosition", playlist.playbackPosition).put("texts", texts).put("items", items)
						.put("order", new JSONArray(Arrays.asList(playlist.order))).put("currentIndex", playlist.currentIndex);
				// The top object holds only timestamp and playlist; readHeader reads the first,
				// readPlaylist the second.
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				running = false;
				done = true;
			}
		}
	}
}
