/*
 * Looks up the map that AudioCacheService holds for the file name, writes it as JSON through
 * openFileOutput, and broadcasts the prefix plus SAVED or ERROR with the file name.
 * AudioCacheUpdater reuses startForeground and write, so both workers share one notification setup
 * and one way of writing the file.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered for a file name into the app's private files and reports SAVED
 * or ERROR. Runs in the foreground, as AudioCacheService starts it.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev455392.app969479.AudioCacheSaver.broadcast.";
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts a cache worker in the foreground on the channel that AudioCacheService creates. */
	static void startForeground(Service service) {
		// On Android 8 and later a notification posted to a channel that does not exist yet is not
		// shown, so the audio_cache channel must be created before this runs.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground is entered on every start command, before the intent is queued for the worker
		// thread.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// A null map yields ERROR without opening the file, so an existing file is not truncated.
		String result = map != null && write(this, filename, map) ? "SAVED" : "ERROR";
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Foreground ends after each intent; the IntentService stops itself once its queue is
		// empty.
		stopForeground(true);
	}

	/** Writes the map to the private file; false on failure. */
	static boolean write(Context context, String filename, AudioCacheMap map) {
		// MODE_PRIVATE overwrites any existing file of that name instead of appending to it.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
