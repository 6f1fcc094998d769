package com.mivorio.dev455392.app969479;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Audio file download cache service. Manages the downloads into the cache
// and the saving and loading of the cache maps for each cache file.
public class AudioCacheService extends Service implements AudioCacheApi
{
	// Open cache maps by file name
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	// --- Registry of cache maps
	//

	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		// Null or empty keys are ignored. A null map removes the entry for the key.
		if (filename != null && filename.length() > 0)
		{
			// The registry is static and created on first use. It is shared by every instance of
			// the service and lives as long as the process, so maps outlive a destroyed service.
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for an empty or unknown key, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
				map = cacheMaps.get(filename);
		}
		return map;
	}
	
	
	// Local broadcast manager
	LocalBroadcastManager broadcastManager;
	
	// Current cache file
	private String currentFile = "";
	
	// Cache file waiting to be loaded once the current save finishes
	private String pendingFile = "";
	
	// Downloader broadcast receiver
	private FileDownloaderReceiver downloaderReceiver;
	
	// Saver broadcast receiver
	private AudioCacheSaverReceiver saverReceiver = null;
	
	// Loader broadcast receiver
	private AudioCacheLoaderReceiver loaderReceiver = null;
	
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	
	// Last change timestamp
	private long lastChangeTime = 0;
	
	// Last save timestamp
	private long lastSaveTime = 0;
	
	// Start time of the running save: changes after it are not counted as saved
	private long saveStartTime = 0;
	
	// File currently being saved
	private String saveFile = null;
	
	// File currently being loaded
	private String loadFile = null;
	
	// Notification manager
	private NotificationManager notificationManager;
	
	// Notification handler
	private NotificationCompat.Builder notificationBuilder;
	
	// Active downloads ref count
	private int activeDownloads;
	
	// Pending downloads list
	private Set<String> pendingDownloads;
	
	// Client status listener
	private StatusListener listener;
	
	
	// --- Client Bound Service connection routines
	//

	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	
	// --- Events when changes are made to the diff caches
	//

	final void broadcastDownloaded(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", key);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", key);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	// Map callback for delete requests
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String source, String safePath, boolean deleteSucceeded)
		{
			if (deleteSucceeded)
			{
				// Notify that the file was deleted
				broadcastDeleted(source, safePath);
			}
	        else
				broadcastFileError(source, getString(R.string.unable_to_delete_file, safePath)); 
		}
	};
	
	// Cache map of the current file
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	
	
	// --- Events that bubble up from the cacheMap
	//
	
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			// lastChangeTime drives needsSave, so any status change makes the current file due for
			// saving.
			lastChangeTime = System.currentTimeMillis();
						
			// Notify client
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev455392.app969479.extra.STATUS", status.name());
			broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			
			// Call back to listener
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};
	
	
	// --- Handling of pending lists of downloads per diff in progress across app
	//

	final boolean isPending(String key)
	{
		// pendingDownloads is reset to null whenever it empties, so a null set means nothing is
		// pending. A null key is never pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	private void addPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	
	// Decrement the active download count and leave the foreground when none remain
	private void stopDownloads()
	{
		// Change the active download count
		activeDownloads--;
		
		// Are we finished?
		if (activeDownloads <= 0)
		{
			// Reset active download count
			activeDownloads = 0;
			
			// Save the cache
			saveIfChanged();
			
			// Remove the download notification
			stopForeground(true);
		}
	}

	
	// --- Helpers to get loader, save & update active & pending lists & notifications
	//
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates change the same ongoing notification. The
		// channel id "audio_cache" must match the channel created in onCreate.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void startSaving(String filename, AudioCacheMap map)
	{
		// A save of the file already being saved is not started twice. saveFile is cleared when
		// the saver reports back.
		if (filename != null && filename.length() > 0 && map != null)
			if (!filename.equals(saveFile))
			{
					// The saver receives only the file name. Registering the map first makes it
					// reachable through getCacheMap.
					Intent service = new Intent(this, AudioCacheSaver.class);
					
					registerCacheMap(filename, map);
					
					service.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
					saveFile = filename;
					saveStartTime = System.currentTimeMillis();
					
					// AudioCacheSaver must call startForeground soon after this on API 26 and
					// later, or the system stops it.
					ContextCompat.startForegroundService(this, service);
			}
	}
	
	private void saveIfChanged()
	{
		// Only save if something has changed since the last save request
		if (needsSave()) 
		{
			// Start saving unless this file is already being saved
			startSaving(currentFile, cacheMap);
		}
	}
	
	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}
		
	static private void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					// mergeAndDelete reads this flag under the same "notfound_" prefix. apply
					// writes it asynchronously.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	
	// --- Receive status reports from the cache loaders
	//

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A LOADED with MERGE_AND_DELETE answers mergeAndDelete. The loaded entries and the
			// current map are combined, then the source file is deleted and marked not found.
			if ("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.MERGE_AND_DELETE", false))
					{
						boolean succeeded = false;
						if (filename.length() > 0)
							if (!filename.equals(currentFile))
							{
								// The loaded map is looked up in the registry by file name. With
								// no entry nothing is merged, deleted or broadcast.
								AudioCacheMap map = getCacheMap(filename);
								if (map != null)
								{
									if (map != null)
									{
										// Merge the current map into the loaded one and make it current
										map.deleteListener = mapDeleteListener;
										map.statusListener = mapStatusListener;
										
										// The current entries are folded into the loaded map
										// before it becomes current. A map is never merged into
										// itself.
										if (map != cacheMap)
										{
											if (cacheMap != null)
												map.merge(cacheMap);
										}
										
										// The combined map stays registered under the current file
										// name. The merged file's own entry is removed from the
										// registry below.
										cacheMap = map;
										registerCacheMap(currentFile, cacheMap);
									}
									
									// Delete the file
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if (file.exists())
									{
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
			
											@Override
											public void onComplete(boolean succeeded)
											{
											}
										});
										// Deletion runs asynchronously and its result is ignored.
										// The file is marked not found and unregistered whatever
										// the outcome.
										task.execute(path);
									}
									
									// Record the fact it's gone
									markNotFound(AudioCacheService.this, filename);
									
									// Remove from the cache global access
									if (cacheMaps != null)
										cacheMaps.remove(filename);
									
									// That's it
									succeeded = true;
								}
							}
						
						if (succeeded)
						{
							// Something has changed
							lastChangeTime = System.currentTimeMillis();
										
							// Notify status listeners
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// Switch to the loaded cache map, merging the internal map into it
						switchCacheFile(filename, true);
						if (filename.equals(pendingFile))
							pendingFile = "";
						
						// Something has changed
						lastChangeTime = System.currentTimeMillis();
									
						// Notify status listeners
						broadcastLoaded(filename);
						// Clearing loadFile lets this file be loaded again later, because
						// startLoader skips a name equal to loadFile.
						loadFile = "";
					}
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				// Only the load this service started is reported. Broadcasts for other files are
				// ignored.
				if (filename != null && filename.equals(loadFile))
				{
					broadcastCancelled(filename);
					loadFile = "";
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");

				// A missing merge source is remembered so mergeAndDelete does not ask for it
				// again.
				if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.MERGE_AND_DELETE", false))
				{
					// File is missing - store map that indicates that
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadFile))
				{
					broadcastError();
					loadFile = "";
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.MERGE_AND_DELETE", false))
				{
					// Ignore an error on load merge
				}
				else if (filename != null && filename.equals(loadFile))
				{
					broadcastError();
					loadFile = "";
				}
			}
		}
	}

	
	private boolean needsSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	
	// --- Receive updates from the cache updater
		
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.PATH");
					
					// Playback fires before the pending bookkeeping. A cancelled PendingIntent is
					// ignored.
					if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false))
					{
						PendingIntent play = intent.getParcelableExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT");
						if (play != null)
							try 
							{
								play.send();
							}
							catch (PendingIntent.CanceledException e) { }							
					}

					// Only a download marked pending lowers activeDownloads. Others are just
					// rebroadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						
						stopDownloads();
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.KEY");
				if (key != null && key.length() > 0)
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						stopDownloads();
					}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.KEY");
				if (key != null && key.length() > 0)
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						stopDownloads();
					}
			}
		}
	}
	
	
	// --- Receive updates from the cache savers
	
	
	// Rebroadcasts cache saves so that interested clients know when they complete
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				if (filename != null && filename.equals(saveFile))
				{
					// Only a successful save moves lastSaveTime, to the time it started. After a
					// cancel or an error, needsSave still reports the changes.
					lastSaveTime = saveStartTime;
					
					// Notify the listener
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
					saveFile = "";
					
					// Start any load that was waiting for the save to finish
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				if (filename != null && filename.equals(saveFile))
				{
					broadcastCancelled(filename);
					saveFile = "";

					// Start any load that was waiting for the save to finish
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
				if (filename != null && filename.equals(saveFile))
				{
					broadcastError();
					saveFile = "";

					// Start any load that was waiting for the save to finish
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	
	// --- Basic service overrides (lifetime scope of this service)
	//

	@Override public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
	        // From API 26 a notification needs a channel. This one is low importance, hidden on
	        // the lock screen, and has no badge, lights or vibration.
	        NotificationChannel channel = new NotificationChannel( "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
        }
        
        // Reassert cache map listening if still alive or create if dead
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapDeleteListener);
		// onDestroy clears the map's listeners, so status forwarding is set up again here.
		cacheMap.statusListener = mapStatusListener;
        
        // Start a downloader listener
    	if (downloaderReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.mivorio.dev455392.app969479.FileDownloader.broadcast.PROGRESS");
    		filter.addAction("com.mivorio.dev455392.app969479.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev455392.app969479.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		downloaderReceiver = new FileDownloaderReceiver(); 
    		if (downloaderReceiver != null)
    		{ 
    			broadcastManager.registerReceiver(downloaderReceiver, filter);
    		}
    	}

    	if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(); 
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting with empty saveFile and loadFile means no stale name blocks startSaving
				// or startLoader.
				saveFile = "";
			}
		}
 
    	if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(); 
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadFile = "";
			}
		}

    	if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver(); 
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override public void onDestroy()
	{
    	if (downloaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saveFile = "";
    	}
    	if (loaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadFile = "";
    	}
    	if (updaterReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
		
		// The receivers are already unregistered, so this instance never sees the reply to this
		// save and lastSaveTime is not updated.
		saveIfChanged();
		
		if (cacheMap != null)
		{
			// Detaching the listeners stops a map held in the static registry from calling back
			// into the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}	

	
	// --- Interface access
	//
	
	public final void setCurrentFile(String filename)
	{
		// filename must not be null. An empty name leaves the current file unchanged.
		if (filename.length() > 0)
		{
			boolean first = false;
			
			// Is there an existing map?
			if (cacheMap != null)
			{
				// Already the current file
				if (filename.equals(currentFile))
					return;
				
				// Save the current cache map as a static object for its file
				if (currentFile == null || currentFile.length() <= 0)
					first = true;
				else
				{
					// Registering the outgoing map keeps it retrievable by its file name, so
					// switching back reuses it without reloading.
					registerCacheMap(currentFile, cacheMap);
					
					// Save the old cache to file before switching
					saveCache(currentFile);
				}
			}
			
			// For the first file there is no earlier name to save under. merge is true so entries
			// gathered before any file was set are folded into that file's registered map.
			switchCacheFile(filename, first);
		}
	}

	private void switchCacheFile(String filename, boolean merge)
	{
		// No registered map means the file has not been loaded in this process. A new map, holding
		// the current entries when merging, is made current at once and the loader is started for
		// it.
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			// Register the map
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(mapDeleteListener);
			if (merge && previous != null) cacheMap.merge(previous);
			cacheMap.statusListener = mapStatusListener;
			registerCacheMap(filename, cacheMap);
			
			// Load it from the file using the delayed loader
			startLoader(filename);
		} 
		else
		{
			// Use the registered cache map for this file and reset its listeners
			map.deleteListener = mapDeleteListener;
			map.statusListener = mapStatusListener;
			
			if (merge && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			
			cacheMap = map;
		}
		
		currentFile = filename;
	}

	final void startLoader(String filename)
	{
		// A load already running for the same file is not started again. Starting a load also
		// clears a pendingFile of the same name.
		if (filename != null && filename.length() > 0)
			if (!filename.equals(loadFile))
			{
					Intent service = new Intent(this, AudioCacheLoader.class);
					service.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
					loadFile = filename;
					
					startService(service);
					
					if (filename.equals(pendingFile))
						pendingFile = "";
			}
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	public final void mergeAndDelete(String filename)
	{
		boolean notFound = false;
		
		// filename must not be null. Files flagged by markNotFound are skipped, and so is the
		// current file.
		if (filename.length() > 0)
		{
			// Check if the merge request matches a file that isn't to be found locally
			if (filename.length() > 0)
			{
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null)
					notFound = settings.getBoolean("notfound_" + filename, false);
			}
			
			if (!notFound)
			{
				// Launch the loader with merge instruction
				if (!filename.equals(currentFile))
				{
					Intent service = new Intent(this, AudioCacheLoader.class);
					service.putExtra("com.mivorio.dev455392.app969479.extra.FILENAME", filename);
					service.putExtra("com.mivorio.dev455392.app969479.extra.MERGE_AND_DELETE", true);
					
					startService(service);
				}
			}
		}
	}
	
	public final boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent play)
	{
		boolean running = false;
		
		// Already pending? Just ignore it
		if (isPending(filename))
		{
			// A repeat request for a pending download returns true without raising the count
			// again.
			running = true;
		}
		else
		{
			// Show the download notification and run in the foreground
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// Every call that is not already pending raises the count and puts the service in the
			// foreground. A call that starts no download lowers it again at once; otherwise the
			// receivers lower it via stopDownloads, and the notification goes away only when it
			// reaches zero.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
	
	    	// A cached entry whose file still exists is reported as ALREADY_IN_CACHE and not
	    	// downloaded again. If the file is gone, the download below runs.
	    	if (cacheMap != null && filename != null && filename.length() > 0)
	    		if (!overwrite && cacheMap.isCached(filename))
	    		{
					String path = cacheMap.getPath(filename);
		
					// Sanity check in case file does not in fact exist
					if (new File(path).exists())
					{
						// Mark the item as ready
						cacheMap.setStatus(filename, CacheItem.Status.READY);
						
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", filename);
						broadcast.putExtra("com.mivorio.dev455392.app969479.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
						
						// Say we're ending the request
						running = true;
						if (autoplay && play != null) try { play.send(); } catch (PendingIntent.CanceledException e) { }
					}
	    		}
	    	
	    	// Start the download if downloading is allowed
	    	if (!running && cacheMap != null && filename != null && filename.length() > 0 && DownloadPolicy.canDownload())
			{
	    		// Put in the pipeline
				cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
		
				// Make sure the directories are set up
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				
				// Compute the path and save it in the map
				String path = cacheMap.buildPath(filename);
				// The entry holds its destination path before the downloader reports anything
				// back.
				cacheMap.setPath(filename, path);
					
				// Start the downloads underway
		        Intent service = new Intent(this, FileDownloader.class);
		        service.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", filename);
		        service.putExtra("com.mivorio.dev455392.app969479.extra.TO_PATH", cacheMap.getPath(filename));
		        service.putExtra("com.mivorio.dev455392.app969479.extra.ACCEPT_HEADER", "audio/*");
		        service.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", autoplay);
		        // Tags the download with the cache file it was started under, so the receivers can
		        // route the result to that file if the current file changes meanwhile.
		        service.putExtra("com.mivorio.dev455392.app969479.extra.AUDIO_CACHE_FILENAME", currentFile);
		        service.putExtra("com.mivorio.dev455392.app969479.extra.TIMESTAMP", System.currentTimeMillis());
		        if (play != null)
		        	service.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT", play);
		        // OVERWRITE is always false here. The overwrite argument only decides whether the
		        // cached-copy check above is skipped.
		        service.putExtra("com.mivorio.dev455392.app969479.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Rejecting text/html keeps an HTML page served in place of the audio from being
				// stored as the cached file.
				unacceptableMimeTypes.add("text/html");
				service.putStringArrayListExtra("com.mivorio.dev455392.app969479.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
				startService(service);
	    		// The pending mark lets repeat requests return early and tells the receivers this
	    		// download was counted.
	    		addPending(filename);
    			running = true;
			}
			if (!isPending(filename)) stopDownloads();
		}
    	return running;
	}
	
	public final void setProgress(String key, int progressPercent)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progressPercent);
		}
	}

	public final void setComplete(String key, boolean succeeded)
	{
		if (cacheMap != null)
			cacheMap.setCached(key, succeeded);
	}
	
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}
	
	// --- Interface access (can be as service or used in service)
	//

	// Enqueue a request to download an audio file  
	// Returns true if the request is accepted.
	public final boolean enqueueDownload(String streamUrl)
	{
		boolean accepted = false;

		// Requests from this entry point never overwrite and never autoplay.
		accepted = download(streamUrl, false, false, null);
		
		return accepted;
	}
	
	public final void cancelDownload(String key)
	{
		if (cacheMap != null)
			if (key != null && key.length() > 0)
			{
				CacheItem.Status status = cacheMap.getStatus(key);
				// Only queued or downloading items have a downloader to cancel. Other states are
				// left alone.
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
				{
				        // Send a cancel request to the downloader
					Intent intent = new Intent("com.mivorio.dev455392.app969479.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", key);
					intent.putExtra("com.mivorio.dev455392.app969479.extra.TIMESTAMP", System.currentTimeMillis()); 
		            intent.putExtra("com.mivorio.dev455392.app969479.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
	}
	
	public final boolean deleteCached(String streamUrl)
	{
		// Deleting needs the same DownloadPolicy permission as downloading. Otherwise nothing
		// changes and false is returned.
		boolean deleted = false;
			// Manager not initialised
			if (cacheMap != null)
				if (streamUrl != null && streamUrl.length() > 0)
					if (DownloadPolicy.canDownload())
					{
						// Is it in the cache state?
						if (cacheMap.isCached(streamUrl))
						{
							// Get the file
							final String path = cacheMap.getPath(streamUrl);
							if (path != null && path.length() > 0)
							{
								// Delete the file and update the status
								if (new File(path).exists())
								{
				        			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
				
										@Override
										public void onComplete(boolean success)
										{
											if (success)
											{
												cacheMap.setCached(streamUrl, false);
												cacheMap.setStatus(streamUrl, CacheItem.Status.READY);
								
												// Notify that the file was deleted
												broadcastDeleted(streamUrl, path);
											}
							        		else
							        			broadcastFileError(streamUrl, getString(R.string.unable_to_delete_file, path)); 
										}
									});
									task.execute(path);
								}
								else
								{
									// The file is already missing, so the entry is reset at once
									// without a delete task.
									cacheMap.setCached(streamUrl, false);
									cacheMap.setStatus(streamUrl, CacheItem.Status.READY);
								}
							}
							
							// No matter what happens, the delete process is initiated
							deleted = true;
						}
					}
		// True means deletion was started. A later asynchronous failure arrives as an error
		// broadcast, not through this result.
		return deleted;
	}
	
	public final CacheItem getCacheItem(String key)
	{
		// With no map an empty CacheItem is returned, never null.
		CacheItem item;
		if (cacheMap != null)
			item = cacheMap.getItem(key);
		else
			item = CacheItem.empty();
		return item;
	}
	
	public final boolean hasItem(String key)
	{
		boolean hasItem = false;
		if (cacheMap != null)
			hasItem = cacheMap.hasItem(key);
		return hasItem;
	}
		
	public final boolean isCached(String key)
	{
		boolean isCached = false;
		if (cacheMap != null)
			isCached = cacheMap.isCached(key);
		return isCached;
	}

	public final String getCachePath(String streamUrl)
	{
		String path = "";
		if (cacheMap != null)
			path = cacheMap.getPath(streamUrl);
		return path;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is not sticky (see the return value), so the system never restarts it with a
		// null intent after killing it.
		String action = intent.getAction();
        
        if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.START")) 
        {
        	// Happens every time startService is called. No action required.
    	}
        else if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.SAVE_CACHE")) 
        {
        	String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
        	// A missing or empty FILENAME falls back to the current file.
        	if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        		filename = currentFile;
        	// ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
        	if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.ONLY_IF_CHANGED", false))
        	{
        		// Only save if something has changed since the last save request
	        	if (needsSave()) 
	        		saveCache(filename);
        	}
        	else
        		saveCache(filename);
        } 
        else if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.LOAD_CACHE")) 
        {
        	String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FILENAME");
        	if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        		filename = currentFile;

    		startLoader(filename);
        } 
        else if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.SET_ITEM")) 
        {
        	// No action
        }
        else if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD")) 
        {
        	// Run a download
        	download(intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev455392.app969479.AudioCache.action.DELETE")) 
        {
        	// Delete a file
        	deleteCached(intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI"));
        }
        
        return START_NOT_STICKY;
    }
	
	
	// --- Status updates from the file downloader
	//
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Despite the variable name, this extra holds the cache file name taken from
			// currentFile when the download started. Comparing it with currentFile tells whether
			// the result belongs to the map now in use.
			String streamUrl = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (streamUrl != null && streamUrl.equals(currentFile));
			
			if ("com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI");
				// hasItem also admits items of the current map when the download was tagged with
				// another file.
				if (key != null && key.length() > 0)
					if (isCurrent || cacheMap.hasItem(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.TO_PATH");
						
						// Something has changed
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
				
						addPending(key);
				
						// Notify that the download has started
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", key);
						broadcast.putExtra("com.mivorio.dev455392.app969479.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
					}
			}
			if ("com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.TO_PATH");
						
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						
						if (intent.getBooleanExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false))
						{
							PendingIntent play = intent.getParcelableExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT");
							if (play != null)
								try 
								{
									play.send();
								}
								catch (PendingIntent.CanceledException e) { }							
						}
						
						// Only downloads that belong to the current file or were marked pending
						// were counted in activeDownloads. stopDownloads runs only for those, so
						// uncounted downloads never lower the count.
						boolean effort = (isCurrent || isPending(key));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						// Let the cached audio list know that there is a cached file
						broadcastDownloaded(key, path);
	
						// Reset the pending flag & notification if there are no others
						if (effort)
							stopDownloads();
					}
					
					// A download tagged with another cache file is recorded in that file by
					// AudioCacheUpdater, not in the current map. Its SAVED broadcast comes back
					// through AudioCacheUpdaterReceiver.
					if (!isCurrent)
					{
						// Record the download in the cache file it belongs to
						String path = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.TO_PATH");
						if (streamUrl != null && streamUrl.length() > 0 &&
							key != null && key.length() > 0 && 
			    			path != null && path.length() > 0)
						{
					        Intent service = new Intent("com.mivorio.dev455392.app969479.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					        if (intent != null)
						        service.putExtras(intent.getExtras());
					        service.putExtra("com.mivorio.dev455392.app969479.extra.AUDIO_CACHE_FILENAME", streamUrl);
					        service.putExtra("com.mivorio.dev455392.app969479.extra.KEY", key);
					        service.putExtra("com.mivorio.dev455392.app969479.extra.PATH", path);
					        
							// A service started this way must call startForeground shortly after
							// on API 26 and later, or the system stops it.
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			}
			else if ("com.mivorio.dev455392.app969479.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrent || cacheMap.hasItem(key))
					{
						long lengthSoFar = intent.getLongExtra("com.mivorio.dev455392.app969479.extra.PROGRESS_BYTES", 0);
						long fullLength = intent.getLongExtra("com.mivorio.dev455392.app969479.extra.TOTAL_BYTES", 0);
						
						// Update the notification to indicate the progress
						String path = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.TO_PATH");
						String filename = "";
						if (path != null)
						{
							filename = path;
							// For example, "/cache/ep1.mp3" gives "ep1.mp3". A backslash is looked
							// for only when there is no forward slash.
							int lastSlash = filename.lastIndexOf('/');
							if (lastSlash < 0)
								lastSlash = filename.lastIndexOf('\\');
							if (lastSlash >= 0)
								filename = filename.substring(lastSlash + 1);
						}
						
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)fullLength, (int)lengthSoFar, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
			}
			else if ("com.mivorio.dev455392.app969479.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrent || cacheMap.hasItem(key))
					{
						// Something has changed
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						
						boolean effort = (isCurrent || isPending(key));
						if (effort)
						{
							// Remove from pending list
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
						    stopDownloads();
						}
					}
			}
			else if ("com.mivorio.dev455392.app969479.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrent || cacheMap.hasItem(key))
					{
						// Something has changed
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						
						String error = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE");
				        if (error != null && error.length() > 0)
				        {
				        	// Broadcast the change
				    		Intent broadcast = new Intent();
				    		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.ERROR");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Unlike broadcastFileError, the downloader's message goes in FILE and
				    		// no ERROR_MESSAGE extra is set.
				    		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILE", error);
				    		broadcastManager.sendBroadcast(broadcast);
				        }
				        else
				        	broadcastError();

						boolean effort = (isCurrent || isPending(key));
						if (effort)
						{
							// Remove from pending list
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
						    stopDownloads();
						}
					}
			}
		}
	}
	
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error not tied to a particular file.
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastFileError(String source, String error)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev455392.app969479.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.mivorio.dev455392.app969479.extra.FILE", source);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
