/*
 * Runs each request on IntentService's worker thread. It opens the track from assets, the web or a
 * file, copies it into the shared Ringtones, Notifications or Alarms collection, and makes that
 * entry the default for the type. It then sends a local broadcast and shows a toast. Any
 * IOException or RuntimeException along the way turns the outcome into ERROR. Requests arrive as
 * extras whose keys start with P.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared
 * collection of that kind, adds it to the MediaStore and makes it the default. Reports RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String P = "com.mivorio.dev455392.app969479.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// A missing type means the ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String name = soundName(type);
		boolean set;
		// try-with-resources closes the track's input stream whatever store does.
		try (InputStream in = open(item, folder)) {
			Uri sound = store(in, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			set = true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			set = false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
		final String message = getString(set ? R.string.ringtone_set : R.string.unable_to_set_sound, name);
		// Toasts need a thread with a Looper, so the message is posted to the main thread instead
		// of shown from this worker.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private String soundName(int type) {
		return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset paths are relative to the folder when one is given: folder "tracks" and uri
		// "a.mp3" open "tracks/a.mp3".
		if (item.isAsset()) return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		if (item.isWebLink()) return new URL(item.uri).openStream();
		return new FileInputStream(item.uri);
	}

	/** Copies the audio into the shared collection of the sound type; returns its MediaStore uri. */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The last path segment names the file: a uri with path "sounds/bell.mp3" gives
		// "bell.mp3", and its extension picks the MIME type, which defaults to audio/mpeg.
		String fileName = new File(Uri.parse(item.uri).getPath()).getName();
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one flag is true for the three known types; any other type sets none of them and
		// goes to Ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// From Android 10 the file is written through the MediaStore entry itself, placed by
		// RELATIVE_PATH; earlier versions write into the public directory first and then register
		// the file's path in DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			Uri sound = getContentResolver().insert(collection, values);
			// A refused insert ends the request as ERROR instead of passing null to
			// setActualDefaultRingtoneUri.
			if (sound == null) throw new IOException("MediaStore refused " + fileName);
			try (OutputStream out = getContentResolver().openOutputStream(sound)) {
				copy(in, out);
			}
			return sound;
		}
		File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
		target.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
		if (sound == null) throw new IOException("MediaStore refused " + target);
		return sound;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream can return null, so a null target fails here as an IOException.
		if (out == null) throw new IOException("No output stream");
		byte[] buffer = new byte[16384];
		// The streams are left open; the callers' try-with-resources close them.
		for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
	}
}
