/*
 * Plays tracks as a started and bound service. PLAY, PAUSE, STOP, PREVIOUS and NEXT intents drive
 * a single MediaPlayer, and bound pages read the state through getters. A PLAY for a list the
 * service does not hold stores the request and fires the intent's PendingIntent. It then waits for
 * onPlaylistLoaded to post the list back onto the main thread. Every state change goes out as a
 * local broadcast and moves the service into or out of the foreground; when a track ends the list
 * advances.
 */
package com.mivorio.dev455392.app969479;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist handed to it, one MediaPlayer at a time. Bound by the audio
 * pages and controlled by their intents; reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
	 * prepared, so position and duration read -1 in the other two states.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String P = "com.mivorio.dev455392.app969479.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 2;

	// The running instance, for the playlist managers' hooks
	private static volatile AudioService instance;

	// Where the next started track begins, in ms
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * A new player is built for every track and the previous one is released first.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;
	// A PLAY for a list the service does not hold yet
	private String waitingPlaylistId;
	/**
	 * Meaningful only while waitingPlaylistId is non-null.
	 */
	private int waitingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared again in onDestroy, so onPlaylistLoaded ignores lists delivered while no service
		// runs.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android 8. Creating a channel that already exists
		// does not duplicate it, so every onCreate can make this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a null action matches no branch, so nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
			// Reached only in Playing, a state set only after a player was created, so player is
			// non-null here.
			player.pause();
			setState(PlaybackState.Paused);
		} else if (getStopAction().equals(action)) {
			// A PLAY still waiting for its list is dropped as well
			waitingPlaylistId = null;
			stop();
		} else if (playlist != null && (getPreviousAction().equals(action) || getNextAction().equals(action))) {
			if (getPreviousAction().equals(action)) {
				// The track that previous or next selects is then restarted from scratch, even
				// when it is the same one.
				playlist.previous();
			} else {
				playlist.next(Playlist.TriggerType.MANUAL);
			}
			play(playlist.getCurrentIndex());
		}
		// Not sticky: after the system kills the service, it is not recreated unless start intents
		// are still pending.
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
		String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
		// Example: with list A held, a PLAY for list B at index 4 stores B and 4, broadcasts the
		// intent's title, and sends the load intent. The track starts only once B arrives.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// Load that list first; onPlaylistLoaded plays the track
			waitingPlaylistId = id;
			waitingTrackIndex = index;
			String title = intent.getStringExtra(P + "extra.TITLE");
			broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", title != null ? title : ""));
			PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
			try {
				// Without a load intent the request keeps waiting until a list with that id is
				// delivered or a STOP clears it.
				if (load != null) load.send();
			} catch (PendingIntent.CanceledException e) {
				waitingPlaylistId = null;
			}
		} else if (playlist != null && playlist.getItem(index) == currentItem && state == PlaybackState.Paused) {
			// Only the very item that is paused resumes; any other track starts
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	private void play(int index) {
		// A missing or empty list stops playback and reports an error instead of starting
		// anything.
		if (playlist == null || playlist.size() == 0) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		// An index the list rejects falls back to the first track rather than failing.
		if (!playlist.isValidIndex(index)) index = 0;
		playlist.setCurrentIndex(index);
		// Released before a new player is built, so at most one player exists at a time.
		releasePlayer();
		currentItem = playlist.getItem(index);
		// TRACK_CHANGED goes out before the Preparing state, so listeners learn of the new track
		// first.
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		// A partial wake lock keeps the CPU running for playback while the screen is off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist's folder inside the assets. The
				// descriptor is closed once setDataSource has been given it.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			fail(getString(R.string.unable_to_play, getNowPlayingText()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition applies to one prepared track only and is then reset; 0 or less starts at
		// the beginning.
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.next(Playlist.TriggerType.COMPLETION);
		// A negative current index after advancing is taken as the end of the list.
		if (playlist.getCurrentIndex() < 0) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play, getNowPlayingText()));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports where the player actually is after the seek, not the requested value.
		broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", mp.getCurrentPosition()));
	}

	private void fail(String message) {
		// Stopped first, so the pages show the error after the stop has cleared the title
		stop();
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		releasePlayer();
		// With currentItem cleared, getNowPlayingText returns an empty string and isStreaming is
		// false.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// A released player cannot be reused, so the reference is dropped.
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0));
		// Stopped removes the foreground notification, and every other state posts it again with
		// the current title.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		// Playing on after the pages close needs the foreground; the notification opens the list's page
		PendingIntent open = null;
		try {
			// The playlist id is used as the page's class name. A null playlist, or an id that
			// names no class, leaves the notification without a tap action.
			Intent page = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true);
			open = PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (ClassNotFoundException | NullPointerException e) {
			// A list of no page: the notification opens nothing
		}
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
				.setContentIntent(open).setOngoing(true).build());
	}

	private void broadcast(Intent intent) {
		// Every service broadcast carries CATEGORY_DEFAULT, the same as the cache workers'
		// broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Called by a playlist manager's worker thread after a fresh load. */
	static void onPlaylistLoaded(final Playlist list) {
		// Read once into a local because onDestroy may clear the volatile field from another
		// thread at any time.
		final AudioService service = instance;
		if (service == null || list == null) return;
		// The work is posted to the main thread, where the service's other state changes happen.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// A list whose id is not the one being waited for is ignored, so loads started
				// elsewhere do not start playback.
				if (list.id != null && list.id.equals(service.waitingPlaylistId)) {
					service.waitingPlaylistId = null;
					service.setPlaylist(list);
					service.play(service.waitingTrackIndex);
				}
			}
		});
	}

	/** Called by a playlist manager before it hands out an expanded list; the pages pass it on. */
	static void onPlaylistExpanded(Playlist expandedList) {
	}

	public void setAutoResume(boolean autoResume) {
		// Tracks always start from startPosition
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the list; the playing track goes on until the next PLAY. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isWebLink();
	}

	public String getNowPlayingText() {
		if (currentItem == null) return "";
		return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		// Before preparation a seek is dropped; startPosition is the way to begin a track partway
		// through.
		if (isPrepared()) player.seekTo(position);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no list held, the shuffle mode reads as SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// The mode is also kept on the service so it can be read back with no list held.
		// setPlaylist does not copy it onto a later list.
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return P + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}
}
