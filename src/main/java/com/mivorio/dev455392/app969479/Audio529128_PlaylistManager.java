/*
 * A background service that loads, expands and saves playlists one request at a time, and reports
 * each outcome as a local broadcast. Requests are queued intents handled on a worker thread by
 * onHandleIntent, while a cancel request is acted on at once in onStartCommand. The playlist being
 * worked on is held in a static field that other code reads and replaces through the static
 * accessors. Each step records its progress with setStatus, both in a volatile field and in
 * private shared preferences, so the static helpers can report it from any ContextWrapper in the
 * app.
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

/**
 *
 * Background intent service.
 * Jobs: Load playlists from storage
 *       Expand playlists (adding tracks from resources)
 *       Save playlists into storage
 *       Delivering local broadcasts for following events:
 *        - success loading/expanding/saving, with file name or playlist id
 *        - not loading/expanding/saving + filename and status
 */
public class Audio529128_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE= "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.SAVE";
    /**
     * Only onStartCommand acts on this action; when the queued copy later reaches onHandleIntent,
     * it matches no branch that does any work.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.CANCEL";

    // Local broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every error broadcast carries EXTRA_STATUS, and carries the filename or playlist id only
     * when the failing step knew it.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app969479.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app969479.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app969479.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app969479.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app969479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app969479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off, so any readable file is
     * accepted however old it is.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app969479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app969479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences
    public static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager";
    /**
     * Holds the name() of a PlaylistStatus constant, written only by setStatus.
     */
    public static final String SHARED_PREFS_STATUS_NAME = "STATUS";

    // Playlist object to expand and save
    private static Playlist currentPlaylist;
    // status variable
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread. Nothing here sets
     * it back to false, so for the rest of this instance's life every later load or expand reports
     * a cancel.
     */
    private volatile boolean cancelled;

    // the local broadcastmanager
    private LocalBroadcastManager localBroadcaster;

    // these objects will allow cancelling loading, expanding, saving
    private volatile Playlist.PlaylistStore fileLoader;
    /**
     * Both are replaced on the worker thread at the start of each job and read on the main thread
     * by onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an IntentService.
     */
    public Audio529128_PlaylistManager() {
        super("Audio529128_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check, so the file is loaded whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio529128_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * This is the shared start of every ACTION_ and BROADCAST_ constant above. The EXTRA_ and
     * shared preference names use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. setStatus uses commit(), so a status
     * written by the worker thread can be read here once setStatus has returned.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS_NAME))
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this broadcaster, so it has to exist before any intent is
        // handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left alone so the save can finish. A busy load is marked
        // cancelled, and a running or pending expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its in-progress status first, and then sets a final status before any
        // broadcast, because the broadcasts copy the current status.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The check also looks at an expander left over from an earlier expand in this
                    // instance, so a cancelled expansion makes this load report a cancel as well.
                    if ((cancelled) ||
                            ((fileLoader != null) && (fileLoader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled())))  { // user has cancelled loading here, don't care about result of loading..
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (newPlaylist != null) {
                        // Ok, we have a playlist, broadcast it as loaded
                        if (newPlaylist != null) {
                            // Send local broadcast that we got a playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared current one before the broadcast is
                            // sent, so receivers can fetch it with getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else { // no playlist: not found, stale or not readable
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else { // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on a playlist that an earlier load or setCurrentPlaylist
                // has stored. With none stored, the final else branch reports ERROR_EXPANDING with
                // no filename or id.
                Playlist origPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (origPlaylist != null) {
                    String oldId = origPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so this can be true with no filename;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }

                    if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the original id and name, and the lines below
                            // copy the icon, app, service and user names, so the expanded playlist
                            // keeps the identity of the one it came from.
                            this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (this.expander != null) {
                                // Each of the four resource ids falls back to 0 when its extra is
                                // missing and is passed straight to getStringArray, so callers
                                // need to supply all of them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.iconName = origPlaylist.iconName;
                                expander.appName = origPlaylist.appName;
                                expander.serviceName = origPlaylist.serviceName;
                                expander.userName = origPlaylist.userName;
                                newPlaylist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if it returned nothing.
                    if ((expander != null) && (expander.isCancelled())) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }  else if (newPlaylist == null) { // expanding playlist returned null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, before currentPlaylist
                        // points to it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Send local broadcast that we got a playlist
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after
                            // AudioService.onPlaylistExpanded has run and only on success; on any
                            // failure the original playlist stays current.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside this same job, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a PLAYLIST_SAVED broadcast
                        // follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) { // start saving as next step in pipeline
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current when this intent is handled gets saved. A null
                // playlist is reported by savePlaylist as ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String path, long maxAgeMilliSecs) {
        Playlist result = null;

        // A fresh store is made for each load and published to the volatile field, so a cancel
        // arriving during the load reaches this loader.
        fileLoader = new Playlist.PlaylistStore();

        if (fileLoader != null) {
            try {
                long cacheCompareTime = System.currentTimeMillis();
                // Only the header is read first; the full playlist is read only when the header's
                // timestamp passes the age check.
                fileLoader.readHeader(this, path);
                // A failure without an exception is ERROR_LOADING; the caller reports a cancel.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // For example, with the default max age of 86400000 a file stamped 90000000 ms ago
                // has an age above the limit and is STALE. A timestamp 1000 ms in the future gives
                // an age of -1000, which is also STALE.
                long playlistAgeMilliSecs = cacheCompareTime - fileLoader.timestamp;
                if ((maxAgeMilliSecs > 0) && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService.onPlaylistLoaded is called only for a fresh read, before
                    // onHandleIntent stores the result and broadcasts it.
                    result = fileLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch has to stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not reach the early return after a successful save falls through to
        // ERROR_SAVING, whether the playlist is null, the filename is null or empty, or an
        // IOException is thrown.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The store doing the save is published in fileLoader, where onDestroy sees the SAVING
            // status and does not mark it cancelled.
            fileLoader = new Playlist.PlaylistStore(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send local broadcast that we saved the playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    // Log it
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    // This runs on the main thread while the worker may still be busy. The flag,
                    // the loader's cancel mode and the expander's cancel let the running job
                    // notice the cancel and report it.
                    cancelled = true;
                    if (fileLoader != null)
                        fileLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on to the queue, so it reaches onHandleIntent like any
        // other action.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is kept in preferences as well as in the field so that the static helpers,
        // which get only a ContextWrapper, can read it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_STATUS_NAME, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Send local broadcast about an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // this.
        broadcastIntent.putExtra(Audio529128_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio529128_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio529128_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
