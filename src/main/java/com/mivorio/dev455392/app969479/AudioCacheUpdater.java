/*
 * Takes a file name, key and path from the intent. It uses the map the service already holds for
 * that file, otherwise reads the file from disk, otherwise starts empty. It then marks the entry
 * downloaded, writes the whole map back, and broadcasts every incoming extra on success or only
 * the key on failure.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: marks the key as
 * downloaded at its path, writes the file and reports SAVED (with every incoming extra) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev455392.app969479.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_KEY = "com.mivorio.dev455392.app969479.extra.KEY";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// When the service holds the map, the change lands in that live instance, so in-memory
		// readers see it as well.
		if (map == null) {
			map = new AudioCacheMap(null);
			// A missing file and an unparsable one both end in the catch and leave the empty map.
			// The write below then replaces that file with this single entry.
			try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
				map = AudioCacheMap.read(in);
			} catch (IOException e) {
				// No readable file yet: start a new one
			}
		}
		// setStatus runs last, so any status listener already sees the path and completion set.
		map.setPath(key, intent.getStringExtra("com.mivorio.dev455392.app969479.extra.PATH"));
		map.setCached(key, true);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		Intent broadcast;
		if (AudioCacheSaver.write(this, filename, map)) {
			broadcast = new Intent(BROADCAST + "SAVED");
			// Copying all extras tells the receiver which file, key and path were saved.
			broadcast.putExtras(intent.getExtras());
		} else {
			broadcast = new Intent(BROADCAST + "ERROR");
			broadcast.putExtra(EXTRA_KEY, key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
