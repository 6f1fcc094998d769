/*
 * Runs on the IntentService worker thread. It reads the named file from private storage, parses it
 * and registers the map under the same name. It then announces the outcome as a local broadcast
 * whose action is the prefix followed by the result word.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev455392.app969479.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app969479.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.mivorio.dev455392.app969479.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		// getFileStreamPath resolves the name inside the app's private files folder, the same
		// place openFileOutput in AudioCacheSaver writes to.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try (InputStream in = new FileInputStream(file)) {
				// A parse error also surfaces from read as IOException, so it yields ERROR and no
				// map is registered.
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The merge flag is handed back unchanged for the receiver to act on; it is false when the
		// request did not carry it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
