/*
 * A queued IntentService that loads a saved playlist, expands the current playlist from
 * string-array resources and saves it. It reports each outcome through local broadcasts. Every
 * status change is also written to a private preferences file, so static helpers can query
 * progress from any context. The loaded or expanded playlist is kept in a static field shared by
 * later expand and save requests. A cancel intent is handled on the main thread in onStartCommand
 * and flags the loader or expander used by the running job.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager
 *   Contains methods to load, expand, and save Playlists
 *   Uses IntentService so that heavy processing can be done in a separate worker thread
 */

public class Audio529087_PlaylistManager extends IntentService {

	/**
	 * 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;	// 1 day 
	
	/**
	 * Actions are built by concatenation; for example ACTION_LOAD is the prefix followed by
	 * "action.LOAD".
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev455392.app969479.Audio529087.PlaylistManager.";
	public static final String ACTION_SEPARATOR = ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action" + ACTION_SEPARATOR + "LOAD"; 
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ACTION_SEPARATOR + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action" + ACTION_SEPARATOR + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action" + ACTION_SEPARATOR + "CANCEL";
	
	/**
	 * Broadcast actions reuse ACTION_PREFIX, giving for example the prefix followed by
	 * "broadcast.ERROR".
	 */
	public static final String BROADCAST_PREFIX = "broadcast" + ACTION_SEPARATOR;
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras use their own prefix, which has no Audio529087 segment, unlike the action strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app969479.PlaylistManager.extra.";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Holds the single key "STATUS", read back by getStatus.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.mivorio.dev455392.app969479.Audio529087.PlaylistManager";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is what EXPAND and SAVE work
	 * on.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passes the worker thread name to IntentService.
	 */
	public Audio529087_PlaylistManager() {
		// The string names IntentService's worker thread.
		super("Audio529087_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled, because playlistLoader is also the object that performs
		// saves.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// Stop Loading
				playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// Stop Expanding
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when an intent arrives, before it is queued, so a cancel reaches a
	 * load or expand already in progress. The cancel intent is still queued by super but does
	 * nothing in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Stop Loading
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				}
				// Stop Expanding
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the {@link android.content.Intent} that started the service. When
	 * this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// After loading, any one of three cancel signals turns the outcome into
				// CANCELLED_LOADING, whatever the result was.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancel
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					// Broadcast PLAYLIST_LOADED
					broadcastPlaylistLoaded(filename, pl);
					return;
				}						
				// Failed to load, broadcast PLAYLIST_NOT_LOADED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by an earlier load or expand, or by
				// setCurrentPlaylist.
				Playlist pl = currentPlaylist;
				String plid = null;
				if (pl != null) {
					plid = pl.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// Missing resource ids come through as 0 and are passed straight to
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is only considered when the filename is not empty. A null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist newPl = null; 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, pl.id);
					return;
				} else if (pl != null) {
					newPl = expandPlaylist(pl, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}

				// Catches a cancel that arrived while expand() was running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancel
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, plid);
					return;
				}

				if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service, the broadcast and the current playlist all get the expanded
					// one.
					AudioService.onPlaylistExpanded(newPl);
					broadcastPlaylistExpanded(newPl);
					if (saveAfterExpanding) {
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, plid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING in savePlaylist.
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel
				// Handled in onStartCommand()
			}
  		}
	}	
	
	private void savePlaylist(Playlist pl, String filename) {
		// Each precondition failure is reported as an ERROR_SAVING broadcast, not as an exception.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Save
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced with a save store, which onDestroy leaves alone while the
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistStore(pl);
		if (playlistLoader == null) {
			return;
		}					
		try {
			// An IOException from the write becomes ERROR_SAVING and an error broadcast; only
			// success sends PLAYLIST_SAVED.
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast PLAYLIST_SAVED
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A fresh store for each load, so cancel flags from a previous run do not carry over.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader == null) {
			return null;
		}
		Playlist pl = null;
		try {
			long startTime = System.currentTimeMillis();
			playlistLoader.readHeader(this, filename);
			// A cancel without failure returns null and leaves the status at LOADING;
			// onHandleIntent then reports it as cancelled.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: saved 30 minutes before start, the age is 1,800,000 ms, well inside the
			// 1-day default. A negative age means a timestamp in the future and counts as stale. A
			// max age of 0 or less turns the check off.
			long ageMillis = startTime - playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				// Playlist is stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e) {
			// No Saved Playlist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}									
		return pl;
	}
	
	/**
	 * Builds a new Playlist from four parallel string arrays, copying artist, album, image and
	 * genre from the source playlist.
	 */
	private Playlist expandPlaylist(Playlist pl, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources res = getResources();
		if (res == null) return null;
		playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
		Playlist newPl = null;
		if (playlistExpander != null) {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);	

			playlistExpander.artist = pl.artist;
			playlistExpander.album = pl.album;
			playlistExpander.imageUrl = pl.imageUrl;
			playlistExpander.genre = pl.genre;
			newPl = playlistExpander.expand(
					files, titles, descriptions, trackTypes).build();
		}
		return newPl;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after a broadcast
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The static current playlist is set before sending, so receivers calling getCurrentPlaylist
	 * see this playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null) {
			// Broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio529087_PlaylistManager.setCurrentPlaylist(pl);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}		
	}
	
	private void broadcastPlaylistExpanded(Playlist plNew) {
		if (plNew != null) {
			// Broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio529087_PlaylistManager.setCurrentPlaylist(plNew);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plNew.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}		
	}
	
	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String plid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
	 * a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio529087_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio529087_PlaylistManager.currentPlaylist = pl;
	}

	// Convenience methods, to start PlaylistManager w/expected extras
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the staleness check off, so any saved playlist is loaded regardless
		// of age.
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio529087_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Methods which query the current status of the PlaylistManager
	static boolean isExpanding(ContextWrapper cw) {
		// These helpers read the persisted status, not the instance field, so they work from any
		// context without a service instance.
		return (Audio529087_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio529087_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio529087_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
