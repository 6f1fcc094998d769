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
 * Service that handles playlist loading, saving, and expanding; keeps the most
 * recently loaded playlist; responds to requests received as Intents; broadcasts
 * notifications via LocalBroadcastManager.
 *   
 * Expected incoming intents:
 * - action.LOAD: Load a playlist from a file. Expected extras are
 *    - PlaylistManager.extra.FILENAME: The name of the file from which to load
 *      the playlist.
 *    - PlaylistManager.extra.MAX_AGE_MILLISECS: Maximum age of the loaded
 *      playlist; zero or less disables the check.
 *             
 * - action.SAVE: Save the loaded playlist to a file. Expected extras are
 *   - PlaylistManager.extra.FILENAME: The name of the file to which the
 *     playlist should be saved.
 *     
 * - action.EXPAND: Expand the loaded playlist. Expected extras:
 *   - PlaylistManager.extra.FILES_RES_ID: Resource id of array of stream urls
 *   - PlaylistManager.extra.TITLES_RES_ID: Resource id of array of item titles
 *   - PlaylistManager.extra.DESCRIPTIONS_RES_ID: Resource id of array of item
 *     descriptions
 *   - PlaylistManager.extra.TRACK_TYPES_RES_ID: Resource id of array of track
 *     types
 *   - PlaylistManager.extra.FILENAME: The name of the file to which the 
 *     playlist should be saved after being expanded.
 *   - PlaylistManager.extra.SAVE_AFTER_EXPANDING: If a non-empty filename is
 *     supplied, the service saves the playlist using the supplied filename.
 *      
 * - action.CANCEL: Halt any ongoing operations. (no subparameters) This is
 *   intended as a way to ensure the service is stopped when there is a strong
 *   need to shut down the service ASAP.
 * 
 * Outgoing broadcast intents:
 * 
 * - PLAYLIST_NOT_LOADED: Sent if LOAD request fails. Contains:
 *   - PlaylistManager.extra.STATUS: The status of the last playlist manager
 *     operation
 *   - PlaylistManager.extra.FILENAME: The filename of the playlist that should
 *     have been loaded. (Parameter from the original Intent)
 *   
 * - PLAYLIST_LOADED: Sent if LOAD request succeeds. Contains:
 *   - PlaylistManager.extra.PLAYLIST_ID: The ID of the Playlist object
 *   - PlaylistManager.extra.FILENAME: The filename of the playlist
 *   
 * - PLAYLIST_EXPANDED: Sent if a playlist was successfully expanded. Contains:
 *   - PlaylistManager.extra.PLAYLIST_ID: The ID of the Playlist object
 *   
 * - PLAYLIST_SAVED: Sent if a playlist saved successfully. Contains:
 *   - PlaylistManager.extra.FILENAME: The filename of the playlist
 *   
 * - ERROR: Sent as a general response when other codes are not appropriate
 *   - PlaylistManager.extra.STATUS: The status of the last playlist manager
 *     operation
 *   - PlaylistManager.extra.FILENAME: The filename of the playlist (if any)
 *   - PlaylistManager.extra.PLAYLIST_ID: The ID of the Playlist object (if any)
 *   
 * There should be only one instance of this service (i.e. one running at a time).
 * The static fields are there for convenience.
 * 
 */
public class Audio529109_PlaylistManager extends IntentService {

	/**
	 * Every extra, action and broadcast name below starts with the package name, so these keys
	 * don't clash with plain keys used elsewhere.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev455392.app969479";

	// PUBLIC INTENT PARAMETERS
	
	// EXPAND OPERATION
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";				
		
	// LOAD OPERATION
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// SAVE OPERATION
	// See EXTRA_FILENAME above
	
	// CHAINS ON TO SAVE OPERATION
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// See EXTRA_FILENAME above 
	
	// INTENT FILTER
	public static final String PREFIX = PACKAGE_NAME + ".Audio529109.PlaylistManager"; 
	
	// OUTGOING BROADCAST MESSAGES
	public static final String MESSAGE_PREFIX = PREFIX + ".broadcast.";
	public static final String PLAYLIST_SAVED_MESSAGE = MESSAGE_PREFIX + "PLAYLIST_SAVED";
	private static final String EXPANDED_MESSAGE = MESSAGE_PREFIX + "PLAYLIST_EXPANDED";
	private static final String LOADED_MESSAGE = MESSAGE_PREFIX + "PLAYLIST_LOADED";
	private static final String NOT_LOADED_MESSAGE = MESSAGE_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ERROR_MESSAGE = MESSAGE_PREFIX + "ERROR";
	
	// CONSTANTS
	public static final String STATUS_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String LOAD_ACTION = PREFIX + ".action.LOAD";
	private static final String SAVE_ACTION = PREFIX + ".action.SAVE";
	private static final String EXPAND_ACTION = PREFIX + ".action.EXPAND";
	private static final String CANCEL_ACTION = PREFIX + ".action.CANCEL";	
	// Key of the saved status in the shared preferences
	private static final String STATUS_KEY = "STATUS";
	
	public static String getKeyPrefix() { return PREFIX + "."; }
	
	// STATE
	// The playlist that is most recently loaded
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 * setStatus also mirrors it to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, which
	 * use it to stop a running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Replaced on every load and save. The main thread reads it to set cancelMode.
	 */
	private volatile Playlist.PlaylistStore store;
		
	// True once a cancel action has been received
	private volatile boolean cancelled = false;
		
	// HELPER OBJECTS
	// Sends broadcasts to registered listeners while also preventing
	// interference from other applications
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Constructor. Used by system when service is started. Do not use explicitly.
	 */
	public Audio529109_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio529109_PlaylistManager");
	}	
	
	/**
	 * Return the intent that would trigger a LOAD action, setting the Extras
	 * using the supplied values.
	 * 
	 * @param context
	 *            The Context used to create the intent
	 * @param filename
	 *            The filename to use for the Intent's FILENAME extra
	 * 
	 * @return an Intent targeted at the Audio529109PlaylistManager
	 *         service with the action LOAD and the supplied extras.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio529109_PlaylistManager.class);
		// A max age of zero disables the staleness check
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent falls back to 86400000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the load was stopped or cancelled, or when the file is
	 * stale, missing or unreadable. The last three set a matching status. Storing the store in the
	 * field lets a cancel reach the running load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
				
		Playlist playlist = null;
		
		// Create a store object
		store = new Playlist.PlaylistStore();
						
		if (store == null) return null;
		
		try {
			
			// Taken before the load, so the age is measured from when the request started, not
			// from after a slow read.
			final long currentTime = System.currentTimeMillis();				
			
			// Loads playlist
			store.readHeader(this, filename);
			
			// If stopped or cancelled, then don't bother with remaining steps
			if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (store.isCancelled() || store.hasFailed()) return null;
			
			final long age = currentTime - store.timestamp;
			// Example: with maxAgeMillis 86400000 and timestamp 90000000 ms before now, the age
			// exceeds the limit and the result is STALE. A negative age, where timestamp is later
			// than now, is also treated as stale.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
			  setStatus(PlaylistStatus.STALE);
			  return null;
			}				
		
			playlist = store.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// Notify the audio service of the loaded playlist
			AudioService.onPlaylistLoaded(playlist);			
			
		} catch (FileNotFoundException e) {			
			// This handler must stay ahead of the IOException one, because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	* Get the last status for Audio529109PlaylistManager operations
  * @param contextWrapper The ContextWrapper of the Activity or Service making the request
  * @return status of the last operation
  */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
      
      // UNKNOWN when nothing has been saved yet. This reads shared preferences, so it works
      // without a running service instance.
      PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
      
      final SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio529109_PlaylistManager.PREFIX, 
              Context.MODE_PRIVATE);
      
      if (preferences != null && preferences.contains(STATUS_KEY)) {              
          // valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
          // PlaylistStatus constants therefore breaks reading statuses saved earlier.
          savedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                  PlaylistStatus.UNKNOWN.name()));
      }  
      
      return savedStatus;
  }	
		
  /**
   * Replaces the shared reference with the object exactly as passed.
   */
  static void setLoadedPlaylist(final Playlist playlist) {
	  loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
   * without touching storage.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
	  if (playlistToSave == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	  }	    

	  setStatus(PlaylistStatus.SAVING);
	  store = new Playlist.PlaylistStore(playlistToSave);
	  
	  if (store == null) return;
	    
	  try {
		  store.save(this, filename);
		  // Set before the broadcast, so that an immediate reply will be accepted 
					
		  setStatus(PlaylistStatus.SAVED);
			broadcastMessage(PLAYLIST_SAVED_MESSAGE, filename, null);
			
		} catch (IOException e) {
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			    
  }
  
  /**
   * Keeps the field and shared preferences in step. commit writes synchronously, so a receiver
   * that calls getStatus after a following broadcast sees the new value.
   */
  private void setStatus(final PlaylistStatus newStatus) {
	  
	status = newStatus;
	  	    
	final SharedPreferences preferences = getSharedPreferences(Audio529109_PlaylistManager.PREFIX, 
          Context.MODE_PRIVATE);

	if (preferences != null) {

		final SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			
			editor.putString(STATUS_KEY, newStatus.name());
			editor.commit();
		}
	} 	
	
  }
  
	private void broadcastError(final String filename, final String playlistId) {
		
		// Create an outgoing intent with the appropriate message
		Intent intent = new Intent();
		intent.setAction(ERROR_MESSAGE);
		// LocalBroadcastManager matches categories the way an IntentFilter does, so receivers must
		// list CATEGORY_DEFAULT in their filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		// Carries whatever status is current, so callers must set the status before calling this.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Same shape as broadcastError but without a status extra. A null filename or ID leaves that
	 * extra out.
	 */
	private void broadcastMessage(final String command, final String filename, final String playlistId) {
		
		// Create an outgoing intent with the appropriate message
		Intent intent = new Intent();
		intent.setAction(command);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			    		
				
		broadcastManager.sendBroadcast(intent);		
	}	
	
	/**
	 * Get the most recently loaded playlist, if any.
	 * @return A Playlist object, if any had been loaded. If no playlists have
	 * been loaded since the process was started, return null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Status query helper methods, using shared preferences
	
    /**
     * Return true if an expansion operation is in process
     * @param contextWrapper (including Application Context) of Activity or Service making the request
     * @return true if an expanding operation is in process
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
          return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return true if a loading or expanding operation is in process
     * @param contextWrapper (including Application Context) of Activity or Service making the request
     * @return true if a loading or expanding operation is in process
     */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// Get the previous status		
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if a expanding or saving operation is in process
     * @param contextWrapper (including Application Context) of Activity or Service making the request
     * @return true if a saving or expanding operation is in process
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		// Get the previous status		
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}	
        
	/* 
	 * (non-Javadoc)
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate() {		
		// Always call  the superclasse's callback first
		super.onCreate();
        
    	// Get a local broadcast manager object for convenience
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    			
	}

	/* 
	 * (non-Javadoc)
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
      /* If a save operation is in progress, allow it to proceed. Otherwise,
       * stop a loading or transforming store operation.  
       */
      if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
             // A save is left to finish. Only a loading or transforming store is told to stop.
             store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
      }
        
      // Stop any expansion in progress
      if (expander != null && (expander.isRunning() || expander.isPending()) ) {
        	expander.cancel();
      }        	
          
      super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see IntentService#onHandleIntent(Intent)
	 * Everything processed in the background thread, since this happens
	 * in a worker thread.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
 		final String action = intent.getAction();
        
        // Load operation
        if (LOAD_ACTION.equals(action)) {
        	
        	// Update status in preferences
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing extra means a 24 h limit (86400000 ms). newLoadIntent passes 0 to turn the
        	// check off.
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	// Any stop or cancel seen after this call wins over its result, so even a playlist
        	// that did load is not published.
        	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
   	                      			         	   
        	// If the load was interrupted, return an error
        	if (cancelled || (store != null && store.isCancelled()) 
        			|| (expander != null && expander.isCancelled())) {        		
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
    		    return;        		
        	}
        	
        	if (playlist == null) {
        		Intent notLoadedIntent = new Intent();
        		notLoadedIntent.setAction(NOT_LOADED_MESSAGE);
        		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
        		// nothing was loaded.
        		notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
        		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(notLoadedIntent);
        	}
        	else {        			        		
    			setLoadedPlaylist(playlist);
    			broadcastMessage(LOADED_MESSAGE, filename, playlist.id);
        	}
        	
        	return;
        }
       
        // Expand operation
        if (EXPAND_ACTION.equals(action)) {
        	
        		// Save status to preferences
    			setStatus(PlaylistStatus.EXPANDING); 	
    			
    			final Playlist playlistToExpand = loadedPlaylist;
    			
    			if (playlistToExpand != null) {
    				// Make a copy, just in case the value of loadedPlaylist
    				// changes while we are processing, but keep only the ID 
    				// for later error reporting.
    				final String playlistId = playlistToExpand.id;
    			
       				Playlist expandedPlaylist = null;
    				Resources resources = null;
    				String[] files = null;
    				String[] titles = null;
    				String[] descriptions = null;
    				String[] trackTypes = null;
    			
    				// All four ids are required. A missing extra leaves 0, for which
    				// getStringArray throws Resources.NotFoundException.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs the flag and a filename that is not empty. A null filename
    				// passes this test, and savePlaylist then reports ERROR_SAVING.
    				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    				// A cancelled request ends here with its one report.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);    				
    					broadcastError(null, playlistToExpand.id);
    					return;
    				} else {
    					resources = getResources();
    				}
    			
    				if (resources != null) {				
    					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
    					if (expander != null) {
    						files = resources.getStringArray(filesResId);
    						titles = resources.getStringArray(titlesResId);
    						descriptions = resources.getStringArray(descriptionsResId);
    						trackTypes = resources.getStringArray(trackTypesResId);    				
   				
    						// Carry the playlist's properties over to the expanded playlist
    						expander.currentTrack = playlistToExpand.currentTrack;
    						expander.repeatMode = playlistToExpand.repeatMode;
    						expander.shuffleMode = playlistToExpand.shuffleMode;
    						expander.playbackPosition = playlistToExpand.playbackPosition;
    						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			
    				// A stop during expansion wins over any result. It is reported as
    				// CANCELLED_EXPANDING with the ID kept from before.
    				if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);    				
    					broadcastError(null, playlistId);
    					return;
    				}
    			
    				if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// Called with the expanded playlist before it replaces loadedPlaylist and
    					// is broadcast.
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    				
        				if (expandedPlaylist != null) {
        					setLoadedPlaylist(expandedPlaylist);
        					broadcastMessage(EXPANDED_MESSAGE, null, expandedPlaylist.id);
        				}
        			
    					// Save after posting
    					if (saveAfterExpanding) {
    						// Status moves on from EXPANDED to SAVING, then to SAVED or
    						// ERROR_SAVING. The save broadcast follows the EXPANDED one.
    						savePlaylist(expandedPlaylist, filename);
    						return;
    					}    				
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);    	
    					broadcastError(null, playlistId);
    	        	}
    			
    				return;
    			}
    			
    			// Reached only when no playlist has been loaded in this process, so the error
    			// carries no ID.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;        		
        }
    	
    	// Save operation
        if (SAVE_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Before any load this is null, and the save then reports ERROR_SAVING.
        	Playlist playlistToSave = getLoadedPlaylist();
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlistToSave, filename);
        	return;
        }
        
        if (CANCEL_ACTION.equals(action)) {
        	// Cancellation is handled in onStartCommand
        	return;
        }
	}

    /* 
     * (non-Javadoc)
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	
    	
		// Runs on the main thread as the intent arrives. onHandleIntent handles intents one at a
		// time, so a CANCEL would otherwise wait behind the running job.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {      
			cancelled = true;
       
			if (store != null) {
				store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			}
        
			if (expander != null) {
				expander.cancel();
			}
			// Don't wait for the current operation to complete in this method
			stopSelf();
    	}
    	// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

}
