/*
 * Shows one playlist of audio tracks in a list, drives playback through a bound AudioService and
 * mirrors that service's state in the player controls at the bottom of the screen. onStart binds
 * the service and registers local broadcast receivers for playback, ringtone and playlist-manager
 * events, and onStop saves the playlist, cancels background work, unbinds and unregisters them.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio529128_PlaylistManager, whose broadcasts replace mPlaylist and merge it into
 * the service. Context-menu actions set a track as a system sound after settings and storage
 * permission checks, share a description, manage cached downloads or fetch track info for a
 * dialog. Shuffle and repeat modes are kept in shared preferences and written into both the local
 * and the service playlists.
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

/**
 * Activity that is at once the click listener for the player buttons and the track click and track
 * menu listener for the list adapter; refreshPlaylistView passes this object to the adapter in all
 * three roles.
 */
public class Audio529128 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static final String mActivityTypeForAnalytics = "Audio";
	/**
	 * -1 means the label id has not been looked up; onCreate fills it once from AppLabels, and the
	 * share actions use it to fall back to the app name when no track text is available.
	 */
	int mAppLabelId = -1;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	private AudioService mService;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean mServiceBound = false;
	/**
	 * Marks a bind request in flight so onStart does not bind a second time; it stays true until
	 * onStop, which unbinds when either this or mServiceBound is set.
	 */
	private boolean mServiceStarting = false;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private SeekBar mSeekBar;

	/**
	 * The list this screen shows. It can be a different object from the service's playlist; the
	 * two are compared with isSameSource, and onServiceConnected adopts the service's object when
	 * the sources match.
	 */
	private Playlist mPlaylist;

	private LocalBroadcastManager mBroadcastManager;
	private AudioServiceReceiver mAudioReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;

	private int mSwatchColor;

	private Toast mToast = null;

	/**
	 * Placeholder tints; applyToolbarColors replaces both from the toolbar theme or the swatch
	 * highlight before they are used for the icons.
	 */
	private int mActiveColor = 0xDFFFFFFF;
	private int mInactiveColor = 0xDFFFFFFF;

	/**
	 * Switches for the context-menu entries and the share menu item; each entry is added in
	 * onCreateTrackMenu and acted on in onContextItemSelected only while its switch is true.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mShareMenuEnabled = true;

	/**
	 * The refresh menu item, held only while the menu exists and mNeedsRefresh is true;
	 * updateRefreshItem and hideRefreshItem swap its action view for a progress spinner.
	 */
	private MenuItem mRefreshItem;
	/**
	 * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * apply it later; it is saved with the instance state.
	 */
	private boolean mProgressPending;

	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * with the instance state.
	 */
	private boolean mNeedsRefresh;

	/**
	 * True when the playlist goes through the playlist manager service; it decides whether onStop
	 * saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean mPlaylistExpandable;

	/**
	 * When true and no explicit track is pending, the first track is played once both the service
	 * and the playlist are ready; it is cleared after that attempt.
	 */
	private boolean mPendingAutoRefresh;

	/**
	 * Pending system-sound request: code 1, 2 or 3 for ringtone, notification or alarm, plus the
	 * track index. Both are -1 when nothing is pending, and they survive the permission dialog and
	 * the round trip to the system settings screen.
	 */
	private int mPermissionRequestCode = -1;
	private int mPendingTrackIndex = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean mRetainingInstance;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int mDisplayRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start;
	 * onServiceConnected or refreshPlaylistView plays it once and resets it to -1.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * One checker shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the lowercase type name followed by "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTrackTitleView;

	/**
	 * Track-info dialog state. Every field from here to mTrackInfoDescription is written in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be refilled after the
	 * activity is recreated.
	 */
	boolean mShowingTrackInfo;
	private View mTrackInfoView;
	int mTrackInfoScrollY;

	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;

	/**
	 * Item whose info is being loaded for the progress dialog; a restored value makes onCreate
	 * treat track info as pending, and onPrepareDialog starts the loader for it.
	 */
	AudioItem mPendingItem;

	/**
	 * The running info loader, so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	InfoLoader mInfoTask;
	/**
	 * Last URL compared by isNewBadHtml; volatile so a write from another thread is seen by the UI
	 * thread.
	 */
	volatile String mLastBadHtml;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;

	/**
	 * Visibility the blink timer applies on its next tick; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the thread that builds it, so runnables posted here (track-info
	 * results, empty and unable tasks) run on that thread.
	 */
	private final Handler mHandler = new Handler();

	// Toggles the current time label while playback is paused.
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks before the time label has been looked up do nothing, not even flip the flag.
			if (mCurrentTimeView != null) {
				if (blinkVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				} else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and several paths compare it
	 * with the no_track string to decide whether to blank or replace the title.
	 */
	private String mStatusText;

	/**
	 * Builds share text for one track and wraps it in the listening_to string. With a title it is
	 * the title plus a bracketed list of whichever of artist, album and year are non-empty;
	 * without a title it is the URI. A null item leaves the inner text empty, yet it is still
	 * wrapped.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best,
				// 1999)"; with only the title the brackets are left out and the result is "Song".
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text = text + artist;
						if (haveAlbum) {
							text = text + ", " + album;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveAlbum) {
						text = text + album;
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}
				// Web links also carry their address, so "Song" with a link URI becomes "Song "
				// followed by the URI.
				if (item.isWebLink()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies a system sound once external-storage write permission is held. The code and index
	 * are stored first, because the rationale dialog and onRequestPermissionsResult finish the
	 * work later. Codes 1, 2 and 3 are the same group ids onCreateTrackMenu gives the ringtone,
	 * notification and alarm entries.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {

		mPermissionRequestCode = requestCode;
		mPendingTrackIndex = trackIndex;

		// Without the permission, either explain first through a dialog whose OK starts the
		// request, or request straight away; the answer arrives in onRequestPermissionsResult
		// under the same code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handleDialog = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Runs after the dialog closes, so it reads the stored code; that
							// equals requestCode unless another request replaced it in between.
							ActivityCompat.requestPermissions(Audio529128.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mPermissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Cancel and any other button drop the pending request, so a later result
						// cannot act on a stale index.
						default:
							mPermissionRequestCode = -1;
							mPendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPermissionRequestCode = -1;
						mPendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), handleDialog, handleCancel);
			} else {
				ActivityCompat.requestPermissions(Audio529128.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

		} else {
			// Permission already held: apply now and clear the pending state, because no callback
			// will follow.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			mPermissionRequestCode = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Bind callback for AudioService. It stores the service, refreshes the controls and restarts
	 * the blink if this list is paused. It then reconciles playlists: an empty service list gets
	 * this screen's list, while a service list from the same source is adopted here so both share
	 * one current index. Finally it plays any pending auto-play track and syncs the shuffle and
	 * repeat icons.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands over the service through its serviceRef; get() can return null,
			// which is why every later step checks mService.
			mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			mServiceBound = true;

			refreshPlayerUi();

			if (mService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (mService.getState() == AudioService.PlaybackState.Paused) {
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
					}
				}
			}

			if (mPlaylist != null) {
				if (mService != null) {
					Playlist playingPlaylist = mService.getPlaylist();
					// The service has nothing loaded yet, so this screen's list becomes its
					// playlist with the start position reset and auto-resume off.
					if (playingPlaylist == null || playingPlaylist.size() == 0) {
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
						mService.setAutoResume(false);
					} else {
						// Same source: the service's object replaces mPlaylist and is given to the
						// adapter, so the list rows show the service's current index and state.
						if (mPlaylist.isSameSource(playingPlaylist)) {
							mPlaylist = playingPlaylist;

							mService.startPosition = 0;
							mService.setAutoResume(false);

							AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playingPlaylist);
							}
						}
					}

					// An explicit auto-play track wins over the pending first-track refresh; both
					// are cleared, so each fires at most once per launch.
					if (mAutoPlayTrack >= 0) {
						playTrack(mAutoPlayTrack);
						mAutoPlayTrack = -1;
						mPendingAutoRefresh = false;
					} else if (mPendingAutoRefresh) {
						playTrack(0);
						mPendingAutoRefresh = false;
					}
				}
			}

			Playlist.ShuffleMode mode = getShuffleModeSetting();
			updateShuffleIcon(mode);

			Playlist.RepeatMode rmode = getRepeatModeSetting();
			updateRepeatIcon(rmode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; mService is left as it was.
			mServiceBound = false;
		}
	};

	private AudioCacheService mCacheService;

	private boolean mCacheBound;

	private CacheStateTask mCacheTask;

	private AudioCacheApi mCacheBinder;

	/**
	 * Bind callback for the cache service: it points the service at the shared "audio_cache.dat"
	 * file and calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			mCacheBound = true;

			mCacheService.setCurrentFile("audio_cache.dat");
			mCacheService.mergeAndDelete("Audio529128_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The binder reference is dropped together with the bound flag.
			mCacheBound = false;
			mCacheBinder = null;
		}
	};

	/**
	 * Background pass that brings cache entries for every playlist item in line with the download
	 * policy, the files on disk and the current playback state. doInBackground returns whether any
	 * entry changed, and onPostExecute then redraws the list. The activity field must be set
	 * before execute; every check reads it through that field.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		Audio529128 activity;

		@Override
		protected final Boolean doInBackground(Void... v) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.mPlaylist != null && activity.mCacheService != null) {

				boolean policyAllowsCaching = DownloadPolicy.isCachingAllowed();
				boolean policyAllowsDownloads = DownloadPolicy.canDownload();

				if (activity.mService != null) {
					// When the service is playing another list, the empty item is used so no row
					// counts as current.
					boolean playingCurrentList = activity.mPlaylist.isSameSource(activity.mService.getPlaylist());

					AudioItem currentItem;
					if (playingCurrentList) {
						currentItem = activity.mService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int itemsLength = activity.mPlaylist.size();
					for (int i = 0; i < itemsLength; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							// Only items the cache already knows are reconciled here; the
							// playback-status step below runs for the current track whether or not
							// it is known.
							if (activity.mCacheService.hasItem(key)) {
								CacheItem ci = activity.mCacheService.getCacheItem(key);

								// A complete entry is demoted when caching is not allowed or its
								// file can no longer be found.
								if (ci.complete) {
									if (!(policyAllowsCaching && activity.canReadCacheFile(ci.filePath))) {
										activity.mCacheService.setComplete(key, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.Status.DOWNLOADED) {

									if (policyAllowsCaching && activity.canReadCacheFile(ci.filePath)) {
										activity.mCacheService.setComplete(key, true);
									} else {
										activity.mCacheService.setStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status state = ci.state;

								// When downloads are allowed and the entry is QUEUED, it is
								// enqueued if the item is downloadable and not a live stream.
								// Otherwise any PLAYING or STREAMING entry that is not the
								// service's current track is set to STOPPED.
								if (!policyAllowsDownloads || state != CacheItem.Status.QUEUED) {
									if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
										if (!playingCurrentList || !isCurrent) {
											activity.mCacheService.setStatus(key, CacheItem.Status.STOPPED);
											changed = true;
										}
									}
								} else {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.mCacheService.enqueueDownload(item.uri);
										}
									}
								}
							}

							// The current track's status follows the service: playing and
							// streaming gives STREAMING, playing gives PLAYING, paused gives
							// PAUSED. Any other state skips the item without marking a change.
							if (playingCurrentList && isCurrent) {
								CacheItem.Status state;

								if (activity.mService.isPlaying()) {
									if (activity.mService.isStreaming()) {
										state = CacheItem.Status.STREAMING;
									} else {
										state = CacheItem.Status.PLAYING;
									}
								} else if (activity.mService.isPaused()) {
									state = CacheItem.Status.PAUSED;
								} else {
									continue;
								}
								activity.mCacheService.setStatus(key, state);
								changed = true;
							}
						}
					}
				} else {
					int itemsLength = activity.mPlaylist.size();
					for (int i = 0; i < itemsLength; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.mCacheService.hasItem(key)) {
								CacheItem ci = activity.mCacheService.getCacheItem(key);

								if (ci.complete) {
									if (policyAllowsCaching && activity.canReadCacheFile(ci.filePath)) {

									} else {
										activity.mCacheService.setComplete(key, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.Status.DOWNLOADED) {
									if (policyAllowsCaching && activity.canReadCacheFile(ci.filePath)) {

										activity.mCacheService.setComplete(key, true);
									} else {
										activity.mCacheService.setStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread; the list is redrawn only when the task was not cancelled and
			// something changed.
			if (!isCancelled()) {
				if (changed) {
					if (activity.mRecyclerView != null) {
						RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Receives playback broadcasts from AudioService and updates the controls. Every broadcast is
	 * ignored while the service is playing another playlist. A missing or unknown state extra
	 * makes PlaybackState.valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// Playing: full refresh, pause button shown and the time label made steady.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// onStop clears mSeekBar, so it is looked up again here before it is reset.
					if (mSeekBar == null) {
						mSeekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the "no track" text is kept; any other title is blanked. For example
					// a status of "Song X" becomes "".
					if (mStatusText == null || (mStatusText != null && mStatusText.equals(getString(R.string.no_track)))) {
					} else {
						setTrackTitle("");
					}
					break;

				// Preparing: show the now-playing text and the pause button, and reset progress to
				// the start.
				case Preparing:
					if (mService != null) {
						setTrackTitle(mService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					stopBlinking();
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				// Paused: play button shown and the time label starts blinking until the next
				// Playing, Stopped or Preparing state.
				case Paused:
					updatePlayPauseButtons(false);
					if (mBlinkTimer != null) {
						mBlinkTimer.start();
					}
					break;
				default:
					break;
				}

				// Each state change redraws the rows so their playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev455392.app969479.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if ((mService != null)
							&& (mService.getState() == AudioService.PlaybackState.Stopped)) {

					if (mStatusText == null || (mStatusText != null && mStatusText.equals(getString(R.string.no_track)))) {
					} else {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev455392.app969479.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app969479.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the current-time
	 * label. It posts itself again only while isPlaying is true, so the chain ends on its own
	 * after a pause or stop; refreshPlayerUi starts it.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					int pos = mService.getCurrentPosition();
					// -1 means the service has no position; the label then shows "0:00".
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						mSeekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onTrackClick(int index) {
		// Negative indexes come from rows without a position and are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the player buttons. Play hands this screen's list to the service and starts it at
	 * the list's current index, or 0 without a list. Pause and stop send the matching actions.
	 * Previous and next go to the service only when it plays this list; otherwise they move the
	 * local selection alone. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (mService != null) {
					// Play always swaps the service's playlist for this one, so pressing it here
					// switches playback to this screen's list.
					mService.setPlaylist(mPlaylist);
					mService.startPosition = 0;

					Intent intent = new Intent(mService.getPlayAction(), null, Audio529128.this, mService.getClass());
					int index = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (mService != null) {
					Intent intent = new Intent(mService.getPauseAction(), null, Audio529128.this, mService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (mService != null) {
					Intent intent = new Intent(mService.getStopAction(), null, Audio529128.this, mService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mService.getPreviousAction(), null, Audio529128.this, mService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.previous();

					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mService.getNextAction(), null, Audio529128.this, mService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.next(Playlist.TriggerType.MANUAL);

					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleModeSetting();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatModeSetting();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Builds the context menu for one row. Each entry's group id names the action and its item id
	 * carries the track index, which onContextItemSelected reads back. The ringtone entry appears
	 * only on devices with telephony; the others follow their switches.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (mPlaylist != null) {
			if (mPlaylist.isValidIndex(index)) {
				AudioItem item = mPlaylist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (mRingtoneEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (mNotificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (mAlarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (mShareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Runs the action for a context-menu entry: the item id is the track index and the group id
	 * picks the action. Groups 1 to 4 and 6 come from onCreateTrackMenu and groups 11 to 19 are
	 * handled too. Every handled group returns true; an item id of -1 or an unknown group goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (mRingtoneEnabled) {
					// Setting a system sound needs the write-settings right first (granted on a
					// system screen that returns with request code 50) and then storage permission
					// through setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (mNotificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (mAlarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (mShareEnabled) {

					Intent intent = null;
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// A description with no text falls back to the app name, for example
							// "listening to" followed by the label.
							if (text.length() == 0) {
								String label = AppLabels.getAppName(this, mAppLabelId);
								text = getString(R.string.listening_to, label);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						break;
					}
				}
				break;

			// Download and play: a play intent for AudioService, with the track index, playlist
			// id, manager prefix, title and a pending intent that reloads the playlist JSON, is
			// wrapped in a pending intent for the cache service to fire when the download ends.
			// The bound cache service is used when there is one; otherwise a DOWNLOAD intent
			// starts it.
			case 11:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// Each pending intent gets its own request code from IdGenerator,
							// because the system treats intents that differ only in extras as the
							// same pending intent, and a shared code would let one request replace
							// another.
							int reqId = IdGenerator.next();
							Playlist playlist = mPlaylist;
							String title = audioItem.title;
							Context context = Audio529128.this;
							Intent intent = new Intent("com.mivorio.dev455392.app969479.audio.action.PLAY", null, context, AudioService.class);
							intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_MANAGER_PREFIX", Audio529128_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev455392.app969479.extra.TITLE", title);
							}
							Intent loadIntent = Audio529128_PlaylistManager.createLoadIntent(context, "Audio529128_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pending = PendingIntent.getService(this, reqId, intent, 0);
							// When no pending intent is returned, the user is told and nothing is
							// downloaded.
							if (pending == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}
							if (mCacheService != null) {
								mCacheService.download(audioItem.uri, false, true, pending);
							} else {
								Intent it = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", audioItem.uri);
								it.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", true);
								it.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT", pending);
								startService(it);
							}

							getEventName();
							getActivityTitleForAnalytics();

						}
					}
				}
				break;
			// Queue a download without playing it afterwards; live streams and items that are not
			// downloadable are skipped.
			case 12:

				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							if (mCacheService != null) {
								mCacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (mPlaylist != null && mCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						mCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both groups play the chosen row as a tap would.
			case 14:
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// list the service is playing.
			case 16:
				if (mService != null && mPlaylist != null) {
					boolean isPlaying = mPlaylist.isSameSource(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
					if (isPlaying) {
						mService.startPosition = 0;
						mService.setAutoResume(false);
						Intent it = new Intent(mService.getPauseAction(), null, Audio529128.this, mService.getClass());
						startService(it);
					}
				}
				break;
			case 17:
				if (mService != null && mPlaylist != null) {
					boolean isPlaying = mPlaylist.isSameSource(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
					if (isPlaying) {
						mService.startPosition = 0;
						mService.setAutoResume(false);
						Intent it = new Intent(mService.getStopAction(), null, Audio529128.this, mService.getClass());
						startService(it);
					}
				}
				break;
			// Restart from the beginning: the current track is sought to 0 and, where the cache
			// service is bound, its saved progress for that URI is reset; any other track only has
			// its saved progress reset. The list is redrawn when anything changed.
			case 18:
				if (mService != null && mPlaylist != null) {
					boolean isPlaying = mPlaylist.isSameSource(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
					boolean changed = false;

					if (isPlaying) {
						mService.startPosition = 0;
						mService.setAutoResume(false);
						mService.seekTo(0);
						if (mCacheService != null) {
							mCacheService.setProgress(mPlaylist.getUri(index), 0);
						}
						changed = true;
					} else if (mCacheService != null) {
						mCacheService.setProgress(mPlaylist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete the cached copy directly through the bound service, or through a DELETE
			// intent when it is not bound.
			case 19:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {

						if (mCacheService != null) {
							mCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev455392.app969479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Track info: the item is remembered and the progress dialog is shown; onPrepareDialog
			// then starts the matching loader.
			case 6:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						mPendingItem = audioItem;

						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * True for a non-null URL that differs from mLastBadHtml. onPrepareDialog uses it to decide
	 * whether a live stream's info is fetched remotely or shown at once as empty.
	 */
	private boolean isNewBadHtml(String url) {
		if (url == null) {
			return false;
		}
		if (url.equals(mLastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file the service
	 * maps it to exists.
	 */
	private boolean canReadCacheFile(String path) {
		return mCacheService != null && path != null && path.length() > 0 && new File(mCacheService.getCachePath(path)).exists();
	}

	/**
	 * Fills the track-info fields from an item and optional stream metadata. With metadata the
	 * title gains the song title after a blank line, so "Radio" and "Tune" give "Radio", two line
	 * separators, then "Tune". The shoutcast block lists status, listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are emptied, so those sections are hidden.
	 */
	private void setTrackInfo(AudioItem item, FileEntry info) {
		String shoutcast;
		// FileEntry.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (info != null && info != FileEntry.empty()) {
			String separator = System.getProperty("line.separator");
			mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			mTrackInfoTitle = item.title;
			shoutcast = "";
		}
		mTrackInfoShoutcast = shoutcast;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Finishes a track-info request: the task and pending item are cleared at once, and the dialog
	 * work is posted to mHandler so it runs on the handler's thread. The runnable removes the
	 * progress dialog, fills the fields, resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final FileEntry info) {
		mInfoTask = null;
		mPendingItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets up the screen: inflates the player controls, wires the buttons, prepares the list and
	 * restores saved state. On a fresh start it reads the auto-play extra. Unless the manager is
	 * already loading, an expandable playlist is requested from the manager, and any other
	 * playlist is built from resources at once and shown. Volume keys are tied to the music stream
	 * and the toolbar colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529128_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given to the root of the controls layout instead of replacing it.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list view, so the layout can skip remeasuring it.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);

		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAppLabelId == -1) {
			mAppLabelId = AppLabels.getAppNameId(this);
		}

		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = trackInfoPending;
			// The key spelling must match the one onSaveInstanceState writes.
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item counts as pending track info, which also sets the load age
			// below to 0.
			mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mPendingItem != null) {
				trackInfoPending = true;
			}

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			mProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read on a fresh start only, so a recreated screen does not start the launch's track again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		mPendingAutoRefresh = false;

		boolean loadingListFile = Audio529128_PlaylistManager.isLoading(this);
		if (!loadingListFile) {
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio529128_track_types,
					R.array.Audio529128_track_files);

			if (mPlaylistExpandable) {
				mNeedsRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the manager's maximum
				// age; it is 0 while track info is shown or pending.
				long age = (!mShowingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(age);
			} else {
				// A fixed playlist is built from the four resource arrays, given the stored modes
				// and this class as owner, and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio529128/playlist_969479_455392_529128";

				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio529128_track_files,
						R.array.Audio529128_track_titles,
						R.array.Audio529128_track_descriptions,
						R.array.Audio529128_track_types);

				loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loaded.shuffleMode = getShuffleModeSetting();
				loaded.repeatMode = getRepeatModeSetting();
				loaded.ownerClassName = getClass().getName();

				mPlaylist = loaded.build();

				refreshPlaylistView();
			}
		} else {
			// The manager is already loading, and its result comes through
			// PlaylistManagerReceiver. The flags are recomputed only on a fresh start, since a
			// restored state already holds them; a running expansion shows the spinner.
			if (savedInstanceState == null) {
				mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio529128_track_types,
						R.array.Audio529128_track_files);
				mNeedsRefresh = mPlaylistExpandable;
			}

			boolean expandingListFile = Audio529128_PlaylistManager.isExpanding(this);
			if (expandingListFile) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {

			mDisplayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the managed dialogs: id 2 is the track-info dialog built around the audio_track_info
	 * layout, and id 3 is the progress dialog shown while info loads. Dismissing the info dialog
	 * clears mShowingTrackInfo, and cancelling the progress dialog cancels the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mShowingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mShowingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The cancel handler acts only while a loader is set; it drops the request and
					// removes the dialog so it is built fresh next time.
					if (mInfoTask != null) {
						mInfoTask.cancel(true);
						mInfoTask = null;
						mPendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it fills five sections, hiding the
	 * heading, divider and text of any that are empty. For id 3 it starts a loader: new
	 * live-stream URLs are fetched remotely, repeated ones show empty info at once, assets are
	 * read through a file descriptor and other items by URI. With no pending item an "unable" task
	 * is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (mShowingTrackInfo) {
				if (mTrackInfoView != null) {
					TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = getString(R.string.track_has_no_title);
						if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
							text = mTrackInfoTitle;
						}
						textView.setText(text);
					}

					View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
					View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
					if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(mTrackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
					View albumLine = mTrackInfoView.findViewById(R.id.album_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
					if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(mTrackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
					View yearLine = mTrackInfoView.findViewById(R.id.year_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
					if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(mTrackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
					if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(mTrackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(mTrackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out; done at once it would use the old height.
							final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, mTrackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			if (mPendingItem != null) {
				final AudioItem item = mPendingItem;
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						mPendingItem = item;
						final Audio529128PathPickerListener listener = new Audio529128PathPickerListener(this, item);
						RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
						mInfoTask = remoteLoader;
						String[] params = { item.uri };
						remoteLoader.execute(params);
					} else {
						// The same URL as mLastBadHtml: skip fetching and show the dialog with
						// empty metadata.
						FileEntry fe = FileEntry.empty();
						showTrackInfo(item, fe);
					}
				} else {
					mPendingItem = item;
					final Audio529128TrackInfoCallback listener = new Audio529128TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
						mInfoTask = assetLoader;
						try {
							String name = item.uri;
							// Asset names are resolved under the playlist folder. For example,
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							// A restored dialog can come before the list has loaded.
							String baseFolder = mPlaylist != null ? mPlaylist.folder : null;
							if (baseFolder != null && !("".equals(baseFolder))) {
								name = baseFolder + '/' + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(name);
							AssetFileDescriptor[] params = { fd };
							assetLoader.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							mInfoTask = null;
							mPendingItem = null;
							if (mHandler != null) {
								mHandler.post(new Audio529128EmptyTrackInfoTask(this, item));
							}
						}
					} else {
						LocalInfoLoader localLoader = new LocalInfoLoader(listener);
						mInfoTask = localLoader;
						String[] params = { item.uri };
						localLoader.execute(params);
					}
					return;
				}
			} else {
				if (mHandler != null) {
					mHandler.post(new Audio529128UnableTrackInfoTask(this));
				}
			}
			break;
		}
	}

	/**
	 * Delayed ad loads use the same layout as the first load in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The loader is cancelled so it cannot report back to a destroyed activity.
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mPendingItem = null;
		mService = null;

		super.onDestroy();
	}

	/**
	 * Builds the options menu. Share is pinned as an action with its icon, or removed when
	 * switched off. The refresh item is kept only while mNeedsRefresh is true, and a spinner asked
	 * for before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (mNeedsRefresh) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mProgressPending) {
				updateRefreshItem();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles options. Refresh saves the list position and state, then asks the manager to expand.
	 * Share uses the service's now-playing text and web link when the service is prepared,
	 * otherwise describeItem of the local current item, and falls back to the app name. Repeat
	 * entries act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share:
			String text = "";
			if (mService != null && mService.isPrepared()) {
				String title = mService.getNowPlayingText();
				if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem playingItem = mService.getCurrentItem();
				if (playingItem != null && playingItem.isWebLink()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + playingItem.uri;
				}
			} else {
				if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					text = describeItem(mPlaylist.getCurrentItem());
				}
			}

			if (text.length() == 0) {
				String label = AppLabels.getAppName(this, mAppLabelId);
				text = getString(R.string.listening_to, label);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		case R.id.stop:
			if (mService != null) {
				Intent it = new Intent(mService.getStopAction(), null, Audio529128.this, mService.getClass());
				startService(it);
			}
			handled = true;
			break;
		}

		// Items marked handled return true; the rest return the superclass's answer.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else
			return true;
		return false;
	}

	/**
	 * Checks the shuffle and repeat radio items that match the stored modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getShuffleModeSetting();

				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

				item = shuffleModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatModeSetting();

				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the first fully visible row and the playlist state each time the screen is paused.
		savePlaybackState();

		mRetainingInstance = false;
	}

	/**
	 * For expandable playlists the manager's saved status picks the reload: EXPANDED expands
	 * again, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio529128_PlaylistManager.readStatus(this);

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
		// True here and false again in onPause.
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads. The info dialog's scroll offset is read from its scroll
	 * view only while the dialog is shown; otherwise no offset is written and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPendingItem != null) {
			outState.putParcelable("GettingTrackInfo", mPendingItem);
		}

		outState.putString("LastBad7Html", mLastBadHtml);

		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

		if (mShowingTrackInfo) {
			if (mTrackInfoView != null) {
				View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					mTrackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", mProgressPending);
		outState.putBoolean("NeedRefreshAction", mNeedsRefresh);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds AudioService with auto-create unless a bind is already bound or in flight, registers
	 * the playback, ringtone and playlist-manager receivers once each, and refreshes the controls.
	 * The receivers are registered with the local broadcast manager, so they only get broadcasts
	 * sent inside this process.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		if (!mServiceBound && !mServiceStarting) {
			mServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev455392.app969479.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (mAudioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app969479.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null) {
				mBroadcastManager.registerReceiver(mAudioReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app969479.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
			}
		}

		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache task, unbinds, unregisters the receivers and clears the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mPlaylistExpandable && !Audio529128_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (mCacheTask != null) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}

		if (mServiceBound || mServiceStarting) {
			unbindService(mServiceConnection);
			mServiceBound = false;
			mServiceStarting = false;
		}

		if (mAudioReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// The cached views are dropped; setTrackTitle and refreshPlayerUi look them up again when
		// needed.
		mTrackTitleView = null;
		mSeekBar = null;

		hideRefreshItem();
	}

	/**
	 * Finishes a storage-permission request: codes 1 to 3 apply the ringtone, notification or
	 * alarm with the stored track index when the first result is granted. The pending state is
	 * cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		mPermissionRequestCode = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Recolours the player background with the swatch colour and retints the controls with the
	 * highlight colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int highlightColor) {
		// -1 means no background colour, and the player background is left as it is.
		if (backgroundColor != -1) {
			mSwatchColor = backgroundColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(mSwatchColor);
			}
		}

		applyToolbarColors(highlightColor);
	}

	/**
	 * Request code 50 returns from the system write-settings screen. If the right is now granted
	 * and a request is pending, the storage check continues with the stored code and index;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
					setSoundWithPermission(mPermissionRequestCode, mPendingTrackIndex);
				}
			} else {
				mPermissionRequestCode = -1;
				mPendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the text in mStatusText even when the view is not found, so it can be saved and shown
	 * again later.
	 */
	private void setTrackTitle(String title) {
		mStatusText = title;

		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(time);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return mActivityTypeForAnalytics;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Plays a row: sets the local index, resolves the item through the adapter, hands this list to
	 * the service and starts its play action for that index. If the service is not bound yet, the
	 * same intent is used to bind; otherwise the controls refresh. Without an item or a service
	 * only the local index changes.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item != null && mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.startPosition = 0;
			mService.setAutoResume(false);

			Intent intent = new Intent(mService.getPlayAction(), null, Audio529128.this, mService.getClass());
			intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the title view is looked up again on the next setTrackTitle.
			mTrackTitleView = null;

			if (!mServiceBound) {
				mServiceStarting = true;
				bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}

	}

	/**
	 * Asks the manager to load the saved playlist JSON. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Context context = this;

		Intent intent = new Intent("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.LOAD", null, context, Audio529128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529128_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);

	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
	 * template playlist with name, modes and owner is stored in the manager's current playlist
	 * before the service starts, and the spinner is shown until PLAYLIST_EXPANDED or an expanding
	 * error arrives.
	 */
	private void expandPlaylist() {

		Context context = getApplicationContext();

		Intent intent = new Intent("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.EXPAND", null, context, Audio529128_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio529128/playlist_969479_455392_529128";

		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();

		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.build();
		Audio529128_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529128_track_files);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529128_track_titles);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529128_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529128_track_types);

		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529128_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.action.SAVE", null, this, Audio529128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529128_playlist.json");

		// The playlist reaches the manager through its current-playlist slot, which must be set
		// before the SAVE intent is started.
		Audio529128_PlaylistManager.setCurrentPlaylist(mPlaylist);

		startService(intent);
	}

	/**
	 * Shows mPlaylist, creating the adapter once and afterwards only swapping its playlist, then
	 * scrolls to the row saved as "listIndex". With a bound service it plays the auto-play track,
	 * or the first track, only when the service is stopped or paused on another list. Example:
	 * paused on this same list, nothing starts, but the auto-play index is still cleared.
	 */
	private void refreshPlaylistView() {
		if (mRecyclerView == null) {
			return;
		}

		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio529128));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(index);
			}
		}

		if (mPlaylist != null) {
			if (mService != null) {
				if (mAutoPlayTrack >= 0) {
					Playlist playingList = mService.getPlaylist();
					boolean samePlaylist = mPlaylist.isSameSource(playingList);

					if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
						playTrack(mAutoPlayTrack);
					}

					mAutoPlayTrack = -1;
				} else if (mPendingAutoRefresh) {
					Playlist playingList = mService.getPlaylist();
					boolean samePlaylist = mPlaylist.isSameSource(playingList);

					if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// With nothing to auto-play the method returns here and leaves
					// mPendingAutoRefresh as it is.
					return;
				}
				mPendingAutoRefresh = false;
			}
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app969479.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws on an unknown name
	 * rather than returning null, so the fallbacks to the playlist, the service or OFF are reached
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.repeatMode;
			} else if (mService != null) {
				mode = mService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as the repeat mode, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.shuffleMode;
			} else if (mService != null) {
				mode = mService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * state name and current index; commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (mLayoutManager != null) {
			int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (mPlaylist != null) {
						editor.putString("playerState", mPlaylist.state.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist shares this screen's source; false while either is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (mService != null && mPlaylist != null) {
			result = mPlaylist.isSameSource(mService.getPlaylist());
		}
		return result;
	}

	/**
	 * A missing telephony service is treated as telephony present; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M the write-settings right is granted at install time, so the check is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when a ringtone is asked for. It then starts SetRingtoneService with the item, the
	 * playlist folder and the type; each failed check shows its own toast.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		String storageCheck = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageCheck)) {
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(trackIndex)) {
					item = mPlaylist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
							intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a confirmation whose OK opens the system write-settings screen for this package with
	 * request code 50, continued in onActivityResult; cancel or back drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		mPermissionRequestCode = requestCode;
		mPendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener handleDialog = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev455392.app969479"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					mPermissionRequestCode = -1;
					mPendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPermissionRequestCode = -1;
				mPendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), handleDialog, handleCancel);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only while playing this screen's list; exactly one of the two
		// buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; the other modes reset the
	 * drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK gets its own icon; ALL_TRACKS shares the OFF icon and differs only by its active
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveAttributeColor(this, R.attr.colorPrimary));
				icon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Stores a shuffle mode in the local list, the service list and preferences, reshuffling when
	 * turned on. The service list is reshuffled only when there is no local list or hasSameOrder
	 * reports an order different from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		Playlist playingList = (mService != null) ? mService.getPlaylist() : null;
		if (playingList != null) {
			playingList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (mPlaylist == null || !playingList.hasSameOrder(mPlaylist)) {
					playingList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the local list, updates the icon, stores it under
	 * "REPEAT_MODE" and shows the message, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (mService != null) {
			mService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (mToast != null) {
			mToast.setText(message);
			mToast.show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener handleDialog, DialogInterface.OnCancelListener handleCancel) {
		// Both buttons share one click listener, which tells them apart by the button id; the
		// cancel listener covers back and outside taps.
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handleDialog).setNegativeButton(android.R.string.cancel, handleDialog).setOnCancelListener(handleCancel).create().show();
	}

	/**
	 * Acts only once the time label is known, and leaves it visible.
	 */
	private void stopBlinking() {
		if (mBlinkTimer != null) {
			if (mCurrentTimeView != null) {
				mBlinkTimer.stop();
				mCurrentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the active and inactive tints and applies them to the controls. -1 means take the
	 * active colour from the toolbar theme; any other value is used as is. The inactive colour is
	 * derived from the theme colour and the active one, so the active colour must be set first.
	 */
	private void applyToolbarColors(int highlightColor) {
		if (highlightColor == -1) {
			int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				highlightColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, themeId));
				mActiveColor = highlightColor;
			}
		} else {
			mActiveColor = highlightColor;
		}
		// With no toolbar theme the inactive tint equals the active one.
		mInactiveColor = mActiveColor;

		int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, themeId);
			mInactiveColor = ThemeUtils.getInactiveColor(themeColor, mActiveColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track when both lists share a source.
	private void mergePlaylist(Playlist playlist) {
		if (mService != null && playlist != null) {
			Playlist playingList = mService.getPlaylist();
			if (playingList != null) {
				Playlist.isDebugEnabled();
				// When the service's list differs in content from mPlaylist but shares this list's
				// source, the service's current track is found in the new list by item and then by
				// URI, so the new list keeps pointing at the playing track. A list from another
				// source leaves the service untouched.
				if (!playingList.contentEquals(mPlaylist)) {
					if (!playingList.isSameSource(playlist)) {
						return;
					}

					int currentTrackIndex = playingList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(playingList.getItem(currentTrackIndex), mService.getCurrentItem())) {
						AudioItem currentItem = mService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = playlist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The playback state is copied whenever the service has a list, even when the
				// contents were equal.
				playlist.state = mService.getState();
			}

			mService.setPlaylist(playlist);
			mService.startPosition = 0;
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * playlist, apply the stored modes, merge it into the service and refresh the list and icons;
	 * LOADED also saves it and refreshes the player. NOT_LOADED starts an expansion, and an
	 * expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before mPlaylist is replaced, so it compares the service's list with the
				// previous local list.
				boolean updateService = true;
				if (mService == null
						|| (mService.getPlaylist() != null && !mService.getPlaylist().isSameSource(mPlaylist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist collection = Audio529128_PlaylistManager.getCurrentPlaylist();
				if (collection != null) {

					mPlaylist = collection;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					mergePlaylist(mPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					savePlaylist();

					if (updateService) {
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}

					refreshPlayerUi();

					if (mService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (mService.getState() == AudioService.PlaybackState.Paused) {
								if (mBlinkTimer != null) {
									mBlinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (mService == null
						|| (mService.getPlaylist() != null && !mService.getPlaylist().isSameSource(mPlaylist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist collection = Audio529128_PlaylistManager.getCurrentPlaylist();
				if (collection != null) {

					mPlaylist = collection;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					mergePlaylist(mPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					if (updateService) {
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}
				}

				hideRefreshItem();
			} else if ("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev455392.app969479.Audio529128.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw.
					PlaylistStatus state = PlaylistStatus.valueOf(status);

					switch (state) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	/**
	 * Shows the spinner in the refresh item when the menu exists, or records it as pending for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		boolean pending = true;
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
			pending = false;
		}
		mProgressPending = pending;
	}

	/**
	 * Restores the plain refresh item and drops any pending spinner.
	 */
	private void hideRefreshItem() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, null);
		}
		mProgressPending = false;
	}

	/**
	 * Reacts only to user drags: it seeks only while the service plays this list, but updates the
	 * time label in either case.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && mService != null) {
				if (isPlayingCurrentPlaylist()) {
					mService.seekTo(progress);
				}
				setCurrentTime(TimeFormat.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Brings the controls in line with the service. Without a service, or while it plays another
	 * list, everything resets to "0:00" and "no track". Otherwise the seek bar gets the duration
	 * as its maximum, the position and total time are shown, and polling starts when playing. The
	 * seek bar is looked up again each call because onStop clears it.
	 */
	private void refreshPlayerUi() {

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService == null || !isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				mSeekBar.setEnabled(true);
				if (mService.isPrepared()) {

					mSeekBar.setMax(mService.getDuration());

					// The title is replaced only when the view is unknown, no text is set or the
					// text is "no track", so a message set by a broadcast stays.
					if (mTrackTitleView == null || mStatusText == null
								|| (mStatusText != null && mStatusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(mService.getNowPlayingText());
					}

					int position = mService.getCurrentPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);

						String timeText = TimeFormat.format(position);
						setCurrentTime(timeText);
					} else {
						mSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = mService.getDuration();
					setTotalTime((duration != -1) ?
							TimeFormat.format(duration) : "0:00");

					if (mService.isPlaying()) {
						mSeekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					mSeekBar.setProgress(0);
				}

				mSeekBar.setOnSeekBarChangeListener(seekListener);
				updatePlayPauseButtons(mService.isPlaying());
			}
		}
	}

	// For the track info helper classes
	void endTrackInfoRequest() { mInfoTask = null; mPendingItem = null; }
	/**
	 * Puts the dialog scroll back at the top for the next fill.
	 */
	void refreshTrackInfoDialog() { mTrackInfoScrollY = 0; }
	void prepareTrackInfoDialog() { }
}
