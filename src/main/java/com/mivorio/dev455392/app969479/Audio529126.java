/*
 * Runs a playlist screen: a RecyclerView of tracks above play, pause, previous, next, shuffle and
 * repeat controls, which drive a bound AudioService through start intents and read its state back
 * through local broadcasts. The playlist comes from one of two places. When the resource arrays
 * are expandable, Audio529126_PlaylistManager loads, expands and saves it as a JSON file and
 * answers with broadcasts that PlaylistManagerReceiver handles; otherwise onCreate builds it
 * directly from those arrays. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so the service reference, the playlist and any launch autoplay request are
 * reconciled in whichever of onServiceConnected or refreshAdapter finds both present. Shuffle and
 * repeat modes live in shared preferences and are copied onto both this screen's playlist and the
 * service's, while row context menus lead to the sound-setting permission chain, sharing, cache
 * actions and the track info dialogs 3 and 2.
 */
package com.mivorio.dev455392.app969479;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio529126 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private static boolean firstRun = true;
	/**
	 * The six trackInfo strings are the text of dialog 2. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isDifferentFromLastBad: a live stream whose uri equals this value skips the
	 * remote fetch and shows empty info straight away. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while dialog 2 should show its content; onPrepareDialog fills the dialog only when it
	 * is set, and both the OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched behind dialog 3. It is saved as a parcelable, so a
	 * recreated screen sees a pending request and loads the playlist with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info loader; cancelling dialog 3 or destroying the screen cancels it, and
	 * showTrackInfo clears it once results arrive.
	 */
	InfoLoader infoTask;
	/**
	 * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Together with pendingItemIndex, this remembers which sound type and which row a permission
	 * step is for, because the answer arrives later in onActivityResult or
	 * onRequestPermissionsResult. -1 means nothing is pending, and every exit path resets both.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	/**
	 * applyThemeColors replaces both colors when onCreate runs. Primary tints play, pause,
	 * previous, next and the time and title text; accent tints the shuffle and repeat indicators
	 * while they are off.
	 */
	private int primaryIconColor = 0xDFFFFFFF;
	private int accentIconColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart skips binding while either is set, and onStop unbinds if
	 * either is set, so a connection still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These five flags gate the context menu entries and the share action; the context item
	 * handler checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionsEnabled = true;
	/**
	 * Set when the instance is retained across a configuration change and cleared in onPause.
	 */
	private boolean configChangePending;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is found. It survives recreation through
	 * the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * -1 until onCreate resolves the id through AppLabels; the share fallbacks use it for the app
	 * name.
	 */
	int appLabelId = -1;

	private int toolbarColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean textBlinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; showTrackInfo and the info error paths post their dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it when the playlist is
	 * expandable, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * autoPlayTrack holds the row from the launching intent's "AutoPlayTrack" extra, or -1.
	 * autoPlayTrack takes precedence over autoPlayPending, and both are reset once the request has
	 * been handled.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override 
		public final void onServiceConnected(ComponentName serviceName, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its serviceRef may yield null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Draws the controls from the service state first, so the seek bar and title match
			// before the lists are reconciled.
			refreshPlaybackUi();

			// A paused service that holds this screen's list makes the current time blink, as the
			// Paused broadcast does.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			// When the service already holds a non-empty list from the same source, the screen
			// adopts that instance so both share one order and current index. When the service
			// holds nothing, it receives this screen's list instead. A non-empty list from another
			// source leaves both sides unchanged.
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSameSource(serviceList)) {
							playlist = serviceList;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (null != adapter) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}

					// A launch request for a specific row wins over a generic autoplay. For
					// example, autoPlayTrack 3 plays row 3 and resets both fields, so
					// refreshAdapter will not start it a second time.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The icons are redrawn from the stored preferences, not from the service, so they
			// match what the menus show.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override 
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio529126_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
	 * timer and leaves the view visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
	 * after a pause or stop. refreshPlaybackUi starts it. A position of -1 means no position, and
	 * the text then shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio529126.CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheApi;

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only and appends the uri for
	 * web links. For example, title "Song" with artist "Band", album "Live" and no year gives
	 * "Song (Band, Live)", while a blank title falls back to the uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String statusText = "";

		if (item != null) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean foundArtist = artist != null && artist.length() > 0;
				boolean foundAlbum = album != null && album.length() > 0;
				boolean foundYear = year != null && year.length() > 0;

				if (foundArtist || foundAlbum || foundYear) {
					title += " (";
					if (foundArtist) {
						title += artist;
						if (foundAlbum) {
							title += ", " + album;
						}

						if (foundYear) {
							title += ", " + year;
						}
					} else if (foundAlbum) {
						title += album;

						if (foundYear) {
							title += ", " + year;
						}
					} else if (foundYear) {
						title += year;
					}

					title += ")";
				}

				String uri = item.uri;
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += uri;
				}

				statusText = title;
			} 
			else {
				String uri = item.uri;
				if (null != uri && uri.length() > 0) {
					statusText = item.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to format, so a null item or an item with no
		// title and no uri still gives that format around an empty string.
		statusText = getString(R.string.listening_to, statusText);
		return statusText;
	}

	/**
	 * Stores the code and row before any dialog, because the answer arrives later in another
	 * callback. Without storage permission the method returns after asking, and
	 * onRequestPermissionsResult completes the job. With permission it sets the sound at once and
	 * clears the pending values.
	 */
	private void checkPermissionAndSetSound(int permissionRequestCode, int itemIndex) {
		this.pendingPermissionRequestCode = permissionRequestCode;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
			// When the user has declined before, explain first. Only the positive button goes on
			// to the system request; the negative button or cancelling drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlgInterface, int result) {
						// showConfirmDialog hands the same listener to OK and Cancel, so the
						// button is told apart by the which argument.
						if (result != DialogInterface.BUTTON_NEGATIVE) { 
							switch (result) {
								case DialogInterface.BUTTON_POSITIVE :
									ActivityCompat.requestPermissions(Audio529126.this,
									                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
									                           pendingPermissionRequestCode);
									break;

								default :
									pendingPermissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						} else {
							pendingPermissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			} else {
				// The sound code doubles as the permission request code, so
				// onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
				ActivityCompat.requestPermissions(this,
				                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                           permissionRequestCode);
				return;
			}
		}

		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
		// only values getRingtoneTypeName accepts.
		switch (permissionRequestCode) { 
			case 1 :
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, passing maxAge in
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.action.LOAD",
		                           null, this, Audio529126_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529126_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when an info loader finishes. The work is posted to handler, where it drops progress
	 * dialog 3, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final FileEntry info) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing the dialog makes the next showDialog(3)
					// build a new progress dialog.
					removeDialog(3);
					String eol = System.getProperty("line.separator");
					String shoutcast;
					// The == test compares references, so only info that is the very object
					// returned by FileEntry.empty() takes this branch; such info gets the item
					// title and no stream block.
					if (info == null || info == FileEntry.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						// A non-empty song title is added below the track title after two line
						// separators; the stream block lists the online status, listener counts
						// and bitrate on five lines.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
						            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
						            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
						            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
						            getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Album, artist and year are always blank here, so onPrepareDialog hides those
					// three sections.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// A new result starts the dialog at the top rather than at a previous scroll
					// position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint to the primary color; the other modes also reset the drawable
	 * and use the accent tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (null != shuffleModeIndicator) {
			switch (newMode) {
				default :
					shuffleModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeIndicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case SEQUENTIAL:
					shuffleModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeIndicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleModeIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list. When both names point at
	 * the same instance, the first shuffle already reordered it, hasSameOrder is then true, and
	 * the list is not shuffled twice. The mode is stored under "PLAYLIST_MODE", where
	 * getShuffleMode reads it back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		final Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (null != this.playlist) {
					boolean playlistChanged = !serviceList.hasSameOrder(this.playlist);
					if (playlistChanged) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so a getShuffleMode call straight after sees the
				// new value.
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF (and any other value) shows the plain repeat icon in the accent color, ONE_TRACK shows
	 * the repeat-one icon, and ALL_TRACKS shows the plain icon; both of the latter use the primary
	 * color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != repeatModeIndicator) {
			switch (newMode) {
				default :
				case OFF:
					repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK: 
					repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS: 
					repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accentColorInt = ThemeUtils.resolveAttributeColor(this, R.attr.colorPrimary);
					repeatModeIndicator.setColorFilter(accentColorInt);
					repeatModeIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * The service receives the mode through its setter, while this screen's list has its field set
	 * directly. The value is stored under "REPEAT_MODE" for getRepeatMode and the repeat button
	 * cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener; cancelListener covers dismissal by back press or by
	 * touching outside, which neither button reports.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this screen's list; otherwise
	 * play shows. When both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean startedPlaying = (playing && isServicePlayingPlaylist());

		// Found on first use and then cached; onCreate may already have filled these fields.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (startedPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (startedPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url always counts as not different, so a track without a uri never starts a remote
	 * fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return null != url && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for changing system settings, aimed at this package, with request
	 * code 50. onActivityResult picks up the stored code and row and continues with the storage
	 * check once canWriteSettings is true.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int item) {
		this.pendingPermissionRequestCode = requestCode;
		this.pendingItemIndex = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlgInterface, int result) {
				if (result != DialogInterface.BUTTON_NEGATIVE) {
					switch (result) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev455392.app969479"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				} else {
					pendingPermissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so quick successive messages replace each other's text instead of
	 * queueing one after another.
	 */
	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			if (null == this.toast) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != this.toast) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * swatchColor -1 means derive the primary color from the toolbar theme attribute; if that
	 * attribute does not resolve (id 0), the previous primary color is kept. The accent starts
	 * equal to the primary and becomes the theme's inactive shade when a theme is found. Each
	 * control is then tinted if it is present.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryIconColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, themeId));
			}
		} else {
			this.primaryIconColor = swatchColor;
		}

		this.accentIconColor = this.primaryIconColor;
		int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.primaryIconColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryIconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryIconColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryIconColor);
		}
	}

	/**
	 * Hands one playlist row to SetRingtoneService. It requires mounted external storage and a
	 * valid index, and refuses live streams. setAs must be the ringtone, notification or alarm
	 * sound type, since getRingtoneTypeName throws for anything else when building messages.
	 */
	private void setRingtone(int index, int setAs) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (null != this.playlist) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which ends in the could-not-get-item
				// toast instead of an exception.
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setAs)),
						               Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || setAs != RingtoneManager.TYPE_RINGTONE) {
						// A ringtone passes only when hasTelephony() returns true; notification and
						// alarm sounds always pass. The service reports back through the RINGTONE_SET and ERROR
						// broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_TYPE", setAs);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
			               this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setAs)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and then cached; the text is silently dropped while the view does
	 * not exist.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * index is both a playlist position and an adapter position, since the item is read through
	 * the adapter. The cursor moves even when no item is found or no service is attached, but
	 * nothing plays then. The service receives the whole list, then a play intent carrying
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (null != item) 
			if (null != audioService) {
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
				startService(intent);
				// refreshPlaybackUi replaces the title with the service's now-playing text only
				// when trackTitleView is null, so clearing it here lets the next refresh show the
				// new track.
				this.trackTitleView = null;
				if (!this.serviceBound) {
					this.bindRequested = true;
					// Binding with the play intent lets playback begin even when the service
					// connection has been lost; onServiceConnected then refreshes the controls.
					bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lower-cases the literal, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the ringtone, notification and alarm sound types to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int setAs) {
		int typeName;

		switch (setAs) {
			case RingtoneManager.TYPE_RINGTONE: 
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION: 
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM: 
				typeName = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + setAs);
		}

		return getString(typeName);
	}

	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
	 * other code compares it against no_track.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a named, empty playlist with the stored modes and this class as owner, then publishes
	 * it through the manager's static setter. It then asks the manager service to fill it from the
	 * four resource arrays and save it to the JSON file. The answer comes back as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.action.EXPAND",
		                           null, getApplicationContext(), Audio529126_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio529126/playlist_969479_455392_529126";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio529126_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529126_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529126_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529126_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529126_track_types);
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529126_playlist.json");
		playlistManagerIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist later, then scrolls to the
	 * row savePlaybackState stored. If a launch autoplay is pending and the service exists, a
	 * stopped service plays it, a paused service plays it only when it holds a list from another
	 * source, and a playing service is left alone. The request is cleared in all three cases. With
	 * no service yet, the request stays for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

		if (recyclerViewAdapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
			                                             this,
			                                             this,
			                                             playlist,
			                                             R.layout.audio_list_row_audio529126));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerViewAdapter;
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own file, separate from the named file getPrefs opens,
		// so the list position and the playback modes live apart.
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist) {
			if (null != this.audioService) {
				if (this.autoPlayTrack >= 0) {
					boolean isSame = this.playlist.isSameSource(this.audioService.getPlaylist());
					if (this.audioService.isStopped()) {
						playTrack(this.autoPlayTrack);
					} else if (this.audioService.isPaused()) {
						if (!isSame) {
							playTrack(this.autoPlayTrack);
						}
					}
				} else if (this.autoPlayPending) {
					boolean isSame = this.playlist.isSameSource(this.audioService.getPlaylist());

					if (this.audioService.isStopped()) {
						this.playTrack(0);
					} else if (this.audioService.isPaused()) {
						if (!isSame) {
							this.playTrack(0);
						}
					}
				} else {
					return;
				}

				this.autoPlayPending = false;
				this.autoPlayTrack = -1;
			}
		}
	}

	/**
	 * All of the mode reads and writes go through this named file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app969479.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name that is not a RepeatMode makes valueOf throw. The fallbacks to the playlist,
	 * the service and finally OFF run only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = this.getPrefs();
		
		if (prefs != null) {
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defaultMode);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (null != this.playlist) {
				mode = this.playlist.repeatMode;
			} else {
				if (null != this.audioService) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored name must be a ShuffleMode constant, and SEQUENTIAL
	 * is the default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (null != this.playlist) {
				mode = this.playlist.shuffleMode;
			} else {
				if (null != this.audioService) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
	 * the playlist's state and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex);
					if (null != this.playlist) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares the lists' sources only; it is true whenever the service holds a list from the same
	 * source as this screen's, whether playback is running, paused or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean isServicePlayingPlaylist = false;
		if (this.audioService != null && this.playlist != null) {
			final Playlist serviceList = this.audioService.getPlaylist();
			isServicePlayingPlaylist = this.playlist.isSameSource(serviceList);
		}
		return isServicePlayingPlaylist;
	}

	/**
	 * Before Android 6.0 the system-settings permission is granted at install, so the check passes
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress layout in place of the refresh item. Without a menu yet, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. If the service holds this
	 * list, the controls show its position and duration and the updater starts while it plays.
	 * Otherwise they are disabled and reset to "0:00" and no_track, and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (null != this.audioService && this.isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (this.audioService.isPrepared() == true) {
					int length = this.audioService.getDuration();
					seekBar.setMax(length);
					// The title is taken from the service only when nothing meaningful is shown
					// yet, so a text set by a broadcast is not overwritten on every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String progressText;
					if (position != -1) {
						seekBar.setProgress(position);
						progressText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
					String totalText;
					length = this.audioService.getDuration();
					if (length != -1) {
						totalText = TimeFormat.format(length);
					} else {
						totalText = "0:00";
					}
					setTotalTimeText(totalText);

					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Before the player is prepared no duration is known, so only the progress is
					// reset.
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every refresh; only changes made by the
				// user are forwarded.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar progressBar, int progress, boolean fromUser) {
						if (null != audioService) {
							if (fromUser) {
								// Seeking reaches the service only for this screen's list, while
								// the time label follows the thumb in every case.
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// no op
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// no op
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} 
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist must be published through setCurrentPlaylist before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.action.SAVE",
		                           null, this, Audio529126_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529126_playlist.json");
		Audio529126_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time view has been found, so an early call leaves the timer running.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && currentTimeView != null) {
			this.blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty relative path, and checks the actual file at the
	 * path the cache service resolves.
	 */
	private boolean cachedFileExists(String relativePath) {
		return this.cacheService != null && relativePath != null && relativePath.length() > 0
		        && new File(this.cacheService.getCachePath(relativePath)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list has the same content as this screen's (callers set this.playlist
		// to newPlaylist first), only the playback state is copied. A list from another source
		// stops the hand-over entirely. Otherwise the service's current track is located in the
		// new list: the service's index when it still points at that track, else a search by item
		// and then by uri. For example, a current track at 4 that moved to 2 gives the new list
		// index 2.
		if (this.audioService != null && newPlaylist != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebugEnabled();
				if (!serviceList.contentEquals(this.playlist)) {
					if (!serviceList.isSameSource(newPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// When the track is not found, index stays -1 and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.state = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (null != item) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Same condition setRingtone applies to a ringtone.
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio529126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int activityResult, Intent resultData) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequestCode != -1 && pendingItemIndex != -1) {
						checkPermissionAndSetSound(pendingPermissionRequestCode, pendingItemIndex);
					}
				} else {
					pendingPermissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, activityResult, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's list to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this list; otherwise they
	 * move the screen's cursor and redraw the rows without playing anything. The repeat button
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (null != view) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (null != this.audioService) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = this.playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (null != this.audioService) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (null != this.audioService) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (this.isServicePlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else {
					if (null != this.playlist) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.next) {
				if (this.isServicePlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else {
					if (null != this.playlist) {
						this.playlist.next(Playlist.TriggerType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();

				switch (mode) {
					case OFF: 
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: 
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1: 
						if (this.ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSetSound(1, index);
							} else {
								requestWriteSettingsPermission(1, index);
							}

							return true;
						}
						break;
					case 2: 
						if (this.notificationMenuEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSetSound(2, index);
							} else {
								requestWriteSettingsPermission(2, index);
							}

							return true;
						}
						break;
					case 3: 
						if (this.alarmMenuEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSetSound(3, index);
							} else {
								requestWriteSettingsPermission(3, index);
							}

							return true;
						}
						break;
					case 4: 
						if (this.shareMenuEnabled) {
							Intent intent = null;
							if (null != this.playlist) {
								AudioItem trackItem = this.playlist.getItem(index);
								if (null != trackItem) {
									String shareText = this.describeTrack(trackItem);

									// Share text comes from describeTrack; an empty result would
									// fall back to the app name.
									if (shareText.length() == 0) {
										String appLabel = AppLabels.getAppName(this, this.appLabelId);
										shareText = getString(R.string.listening_to, appLabel);
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (null != intent) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem trackItem = this.playlist.getItem(index);
									if (trackItem != null) {
										if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
											// Each PendingIntent gets a fresh request code from
											// IdGenerator, because PendingIntents with equal
											// intents and equal request codes resolve to one
											// shared object.
											int newId = IdGenerator.next();
											Playlist itemList = this.playlist;
											String itemTitle = trackItem.title;
											Intent serviceIntent = new Intent("com.mivorio.dev455392.app969479.audio.action.PLAY",
											                            null, this, AudioService.class);
											serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
											serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
											if (null != itemList) {
												serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_ID",
												                 itemList.id);
											}
											serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_MANAGER_PREFIX",
											                 Audio529126_PlaylistManager.getActionPrefix());
											if (itemTitle != null && !itemTitle.isEmpty()) {
												serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.TITLE", itemTitle);
											}
											// The load intent reads "Audio529126_playlist.json",
											// the file savePlaylist and expandPlaylist write.
											Intent loadIntent = Audio529126_PlaylistManager.createLoadIntent(this, "Audio529126_playlist.json");
											serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_LOAD_INTENT",
											                 PendingIntent.getService(this, IdGenerator.next(),
											                                          loadIntent, 0));
											PendingIntent autoPlayIntent = PendingIntent.getService(this, newId, serviceIntent, 0);
											if (null != autoPlayIntent) {
												// When the cache service is bound, it receives the
												// download with the autoplay PendingIntent directly.
												// Otherwise a DOWNLOAD intent carries the same uri
												// and PendingIntent to AudioCacheService.
												if (this.cacheService != null) 
													this.cacheService.download(trackItem.uri, false, true, autoPlayIntent);
												 else {
													serviceIntent = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD",
													                     null, getApplicationContext(), AudioCacheService.class);
													serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI",
													                 trackItem.uri);
													serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", true);
													serviceIntent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT",
													                 autoPlayIntent);
													startService(serviceIntent);
												}
											} else {
												Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
												return true;
											}

											getEventName();
											getActivityTitleForAnalytics();
											return true;
										} else {
											return true;
										}
									} else {
										return true;
									}
								} else {
									return true;
								}
							case 12:
								if (this.playlist != null) {
									AudioItem trackItem = this.playlist.getItem(index);
									if (trackItem != null) {
										// Live streams and items that cannot be downloaded are
										// ignored, but the menu event still counts as handled.
										if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
											if (this.cacheService != null) {
												this.cacheService.enqueueDownload(trackItem.uri);
											} else {
												Intent downloadIntent = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD",
												                            null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI",
												                 trackItem.uri);
												downloadIntent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false);
												startService(downloadIntent);
											}
											return true;
										} else {
											return true;
										}
									} else {
										return true;
									}
								} else {
									return true;
								}
							case 13:
								if (this.playlist != null && this.cacheService != null) {
									AudioItem trackItem = this.playlist.getItem(index);
									if (trackItem != null) {
										this.cacheService.cancelDownload(trackItem.uri);
										return true;
									} else {
										return true;
									}
								} else {
									return true;
								}
							case 14: 
							case 15: {
								this.playTrack(index);
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							case 16:
								// Pause, like stop in group 17, acts only when the chosen row is
								// the current track of the list the service is playing.
								if (this.audioService != null && this.playlist != null) {
									boolean isSame = this.playlist.isSameSource(this.audioService.getPlaylist());
									if (isSame && this.playlist.isCurrentIndex(index)) {
										this.audioService.startPosition = 0;
										this.audioService.setAutoResume(false);
										final Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
										                           this.audioService.getClass());
										startService(intent);
										return true;
									}
									break;
								} else {
									break;
								}
							case 17:
								if (this.audioService != null && this.playlist != null) {
									boolean isSame = this.playlist.isSameSource(this.audioService.getPlaylist());
									if (isSame && this.playlist.isCurrentIndex(index)) {
										this.audioService.startPosition = 0;
										this.audioService.setAutoResume(false);
										final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
										                           this.audioService.getClass());
										startService(stopIntent);
										return true;
									}
									break;
								} else {
									break;
								}
							case 18:
								if (this.audioService != null && this.playlist != null) {
									// Stored progress is reset to 0 through the cache service. If
									// the row is the one playing, the player also seeks to 0. The
									// rows are redrawn only when something was reset and the
									// adapter exists.
									boolean reset = false;
									boolean isSame = this.playlist.isSameSource(this.audioService.getPlaylist());
									if (isSame && this.playlist.isCurrentIndex(index)) {
										this.audioService.startPosition = 0;
										this.audioService.setAutoResume(false);
										this.audioService.seekTo(0);
										if (null != this.cacheService) {
											this.cacheService.setProgress(this.playlist.getUri(index), 0);
										}
										reset = true;
									} else if (null != this.cacheService) {
										this.cacheService.setProgress(this.playlist.getUri(index), 0);
										reset = true;
									}

									if (reset) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (null != adapter) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break;
							case 19:
								if (this.playlist != null) {
									AudioItem trackItem = this.playlist.getItem(index);
									if (trackItem != null) {
										if (this.cacheService != null) {
											this.cacheService.deleteCached(trackItem.uri);
										} else {
											Intent deleteIntent = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DELETE",
											                            null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", trackItem.uri);
											startService(deleteIntent);
										}
										return true;
									} else {
										return true;
									}
								} else {
									return true;
								}
							default:
								return super.onContextItemSelected(item);
						}
				}
			} else if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(index);
				if (null != trackItem) {
					trackItem.type.isLiveStream();
					// The item is stored before showDialog(3), because onPrepareDialog reads
					// pendingInfoItem to pick and start the right loader.
					this.pendingInfoItem = trackItem;
					showDialog(3);
				}
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean pendingNewTrackInfo = false;
		setToolbarTitle(R.string.Audio529126_activity_title);
		// The controls layout is inflated into the stub. With inflated id View.NO_ID, the inflated
		// root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null) {
			shuffleModeIndicator.setOnClickListener(this);
		}

		ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			repeatModeIndicator.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip relayout of the whole list when only its
		// contents change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.appLabelId == -1) {
			this.appLabelId = AppLabels.getAppNameId(this);
		}

		// These keys are the ones onSaveInstanceState writes. A restored pending info item marks a
		// fresh request, which later forces a max age of 0.
		if (null != savedInstanceState) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				pendingNewTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read on a fresh start only, so a recreated screen does not start the launch's track again.
		Intent intent = this.getIntent();
		if (null != intent && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack from the launching intent can request playback at this point.
		this.autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded from the saved file, at most
		// 86400000 ms (24 hours) old, or with max age 0 while track info is showing or pending. A
		// list that cannot expand is built here from the four arrays with no service round trip.
		// While the manager is busy, the screen waits for its broadcast and shows the spinner if
		// it is expanding.
		if (!Audio529126_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
			                                     R.array.Audio529126_track_types,
			                                     R.array.Audio529126_track_files);
			long maxStale;
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				if (!this.showingTrackInfo && !pendingNewTrackInfo) {
					maxStale = 86400000L;
				} else {
					maxStale = 0L;
				}

				loadPlaylist(maxStale);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio529126/playlist_969479_455392_529126";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio529126_track_files,
				                             R.array.Audio529126_track_titles,
				                             R.array.Audio529126_track_descriptions,
				                             R.array.Audio529126_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
				                                     R.array.Audio529126_track_types,
				                                     R.array.Audio529126_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio529126_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenu();
			}
		}

		// Volume keys on this screen adjust the music stream even when nothing is playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.app.AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a loader exists; after showTrackInfo has
						// cleared it, cancelling just closes the dialog.
						if (null != infoTask) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoProgress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareOptionsEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist, so
				// refreshAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String audioTitle = this.audioService.getNowPlayingText();
					if (null != audioTitle && audioTitle.length() > 0 &&
					        !audioTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, audioTitle);
					}

					AudioItem currentlyPlayingItem = this.audioService.getCurrentItem();
					if (currentlyPlayingItem != null) {
						if (currentlyPlayingItem.isWebLink()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentlyPlayingItem.uri;
						}
					}
				} else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeTrack(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					String appLabel = AppLabels.getAppName(this, this.appLabelId);
					shareText = getString(R.string.listening_to, appLabel);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		if (!handled) 
			if (!super.onOptionsItemSelected(item)) 
				return false;
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (!this.showingTrackInfo || null == this.trackInfoView) {
					break;
				}

				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (null != titleTextView) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleTextView.setText(this.trackInfoTitle);
					} else {
						titleTextView.setText(R.string.track_has_no_title);
					}
				}

				View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// Posted so the scroll runs after layout, once the text height
									// is known.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = this.pendingInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is fetched remotely unless its uri matches lastBadHtml, in
						// which case empty info is shown without a request.
						if (this.isDifferentFromLastBad(item.uri) == true) {
							this.pendingInfoItem = item;
							Audio529126PathPickerListener taskListener = new Audio529126PathPickerListener(this, item);
							RemoteInfoLoader remoteTask = new RemoteInfoLoader(taskListener);
							this.infoTask = remoteTask;
							remoteTask.execute(new String[]{ item.uri });
						} else {
							this.showTrackInfo(item, FileEntry.empty());
						}
					} else {
						this.pendingInfoItem = item;
						Audio529126TrackInfoCallback listener = new Audio529126TrackInfoCallback(this, item);
						// Assets are opened through the asset manager and handed to the loader as
						// a file descriptor; any other item is loaded by path from its uri.
						if (item.isAsset()) {
							AssetInfoLoader assetTask = new AssetInfoLoader(listener);
							this.infoTask = assetTask;
							try {
								String track = item.uri;
								// Asset paths are relative to the playlist folder: folder "music"
								// and uri "a.mp3" open "music/a.mp3". A null or empty folder
								// leaves the uri as is.
								// A restored dialog can come before the list has loaded.
								String overrideFolder = playlist != null ? playlist.folder : null;
								if (overrideFolder != null && !"".equals(overrideFolder)) {
									track = overrideFolder + "/" + track;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(track);
								assetTask.execute(new AssetFileDescriptor[]{ descriptor });
							} catch (IOException e) {
								// If the asset cannot be opened, the request state is cleared and
								// the empty-info task for this item is posted instead.
								e.printStackTrace();
								this.infoTask = null;
								this.pendingInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio529126EmptyTrackInfoTask(this, item));
								}
							}
						} else {
							LocalInfoLoader localTask = new LocalInfoLoader(listener);
							this.infoTask = localTask;
							localTask.execute(new String[]{ item.uri });
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Audio529126UnableTrackInfoTask(this));
				}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeMenu != null) {
				MenuItem shuffleCheckedItem;

				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleCheckedItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleCheckedItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffleCheckedItem != null) {
					shuffleCheckedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null) {
				MenuItem repeatCheckedItem;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK: 
						repeatCheckedItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS: 
						repeatCheckedItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						repeatCheckedItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (repeatCheckedItem != null) {
					repeatCheckedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Final step of setting a sound after the storage permission dialog. grantResults can be empty
	 * when the request was interrupted. Codes 1, 2 and 3 become the ringtone, notification and
	 * alarm sound types, and the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: 
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: 
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: 
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio529126_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the system retains the instance across a configuration change; onPause
		// clears it.
		this.configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != this.pendingInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// not written, and onCreate reads the default of 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev455392.app969479.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app969479.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Audio529126_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int onLightColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(onLightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast while the service holds a list from another source. The STATE extra
	 * must name a PlaybackState constant, since valueOf throws for anything else. After any state
	 * change the rows are redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				// On stop the title is blanked, unless it already shows no_track, and the time is
				// reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev455392.app969479.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While the service is stopped, any other text
				// clears a title that does not already show no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
				        audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if (!"com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED".equals(action) &&
			        "com.mivorio.dev455392.app969479.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean currentPlaylistIsPlaying;

			if ("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist field before it is replaced; a service
				// holding no list counts as playing it.
				currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null
				                                || audioService.getPlaylist().isSameSource(playlist) == true);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// This local shadows the field, so the field is reached through Audio529126.this
				// below.
				Playlist playlist = Audio529126_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio529126.this.playlist = playlist;
					Audio529126.this.playlist.repeatMode = repeatMode;
					Audio529126.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio529126.this.playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(Audio529126.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isServicePlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio529126.this.expandPlaylist();
			} else if ("com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null
				                                || audioService.getPlaylist().isSameSource(playlist) == true);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio529126_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio529126.this.playlist = playlist;
					Audio529126.this.playlist.repeatMode = repeatMode;
					Audio529126.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio529126.this.playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(Audio529126.this.playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
			        "com.mivorio.dev455392.app969479.Audio529126.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.STATUS");
				if (null != status) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for
					// anything else. Only ERROR_EXPANDING has a visible effect, ending the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev455392.app969479.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * A background pass over the activity's playlist that brings each row's cache record in line
	 * with the files on disk and with playback. It returns whether any record changed, so
	 * onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio529126 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;

			if (playlist != null && this.activity.cacheService != null) {
				boolean cachingEnabled = DownloadPolicy.isCachingAllowed();
				boolean downloadAllowed = DownloadPolicy.canDownload();
				if (this.activity.audioService != null) {
					// When the service holds another list, usingQueue is false and currentTrack is
					// AudioItem.empty(). The block that sets a status for the row being played
					// then runs for no row.
					boolean usingQueue = this.activity.playlist.isSameSource(this.activity.audioService.getPlaylist());
					AudioItem currentTrack = usingQueue ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean audioItemIsPlaying = audioItem.isSameTrack(currentTrack);

							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									// A complete record stays complete only while caching is
									// allowed and its file still exists; otherwise it is marked
									// incomplete.
									if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.filePath))) {
										this.activity.cacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										this.activity.cacheService.setComplete(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status state = cacheItem.state;
								
								// Queued downloads are sent to the cache service again only while
								// downloading is allowed, and never for live streams.
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
								        && (!usingQueue || !audioItemIsPlaying)) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (usingQueue && audioItemIsPlaying) {
								CacheItem.Status state;
								if (this.activity.audioService.isPlaying()) {
									boolean streaming = this.activity.audioService.isStreaming();
									if (streaming) {
										state = CacheItem.Status.STREAMING;
									} else {
										state = CacheItem.Status.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// status, and the loop moves to the next row.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.Status.PAUSED;
								}
								this.activity.cacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// With no service attached only the file checks run: complete records lose
					// completion when their file is gone, and DOWNLOADED records become complete
					// or NONE.
					int trackCount = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (null != item) {
							String fromUri = item.uri;
							if (this.activity.cacheService.hasItem(fromUri) == true) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.complete) {
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									this.activity.cacheService.setComplete(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										this.activity.cacheService.setComplete(fromUri, true);
									} else {
										this.activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object cachedObject) {
			Boolean changed = (Boolean) cachedObject;
			// A cancelled task never redraws, even when it changed records before it stopped.
			if (!this.isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// For the track info helper classes
	void endTrackInfoRequest() { infoTask = null; pendingInfoItem = null; }
	/**
	 * Only resets the scroll offset, so the next filling of dialog 2 starts at the top.
	 */
	void refreshTrackInfoDialog() { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog() { }
}
