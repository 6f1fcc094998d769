/*
 * Shows one fixed audio playlist with play, pause, seek, previous, next, shuffle and repeat
 * controls, while a bound AudioService does the actual playing. onStart binds the service and
 * registers local broadcast receivers, and onStop reverses both. In between, service state,
 * position and playlist load or expand results arrive as broadcasts that update the shared
 * playlist, audioService and view fields. The list is loaded from a saved JSON file or expanded
 * from resource arrays by Audio529109_PlaylistManager, and is passed through that class's static
 * loaded-playlist slot. Shuffle and repeat persist in preferences, and a per-track menu sets
 * sounds, shares, shows info or manages downloads.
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
 * List row taps arrive through onTrackClick and each row's long-press menu through
 * onCreateTrackMenu, both called by AudioListAdapter; all control buttons share onClick. Playback
 * itself happens in the service: each play, pause, stop, previous and next is either a service
 * Intent or a call on audioService.
 */
public class Audio529109 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
     private static boolean playerEnabled = true;
     /**
      * Static, so one checker serves every instance of this activity; isParentReachable queries it
      * with the key "material".
      */
     private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
     private int controlsBackgroundColor;
     private String statusText;
     /**
      * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
      * bind completes, so uses are null-checked or guarded by isPlayingCurrentPlaylist.
      */
     private AudioService audioService;
     /**
      * serviceBound becomes true once connected, and serviceBinding is true from the bindService
      * call onward. onStart binds only when both are false, and onStop unbinds when either is
      * true, so a bind still in progress is also released.
      */
     private boolean serviceBound = false;
     private boolean serviceBinding = false;
     private TextView currentTimeView;
     private TextView totalTimeView;
     private AudioServiceReceiver audioReceiver;
     private LocalBroadcastManager broadcastManager;
     private PlaylistManagerReceiver playlistReceiver;
     private SeekBar seekBar;
     private TextView titleView;
     private ImageButton playButton;
     private ImageButton pauseButton;
     /**
      * Whether the track resource arrays go through the playlist manager. This decides between
      * loading the JSON file and building the list in place, and whether onStop saves and
      * onRestart reloads. Kept across recreation in the instance state.
      */
     private boolean playlistExpandable;
     /**
      * Whether the refresh menu item is kept. Set together with playlistExpandable and saved with
      * it.
      */
     private boolean refreshAvailable;
     /**
      * These four flags gate the ringtone, notification, alarm and share entries of the track
      * menu, and their handlers in onContextItemSelected.
      */
     private boolean ringtoneAllowed = true;
     private boolean notificationAllowed = true;
     private boolean alarmAllowed = true;
     private boolean shareAllowed = true;
     /**
      * When false, onCreateOptionsMenu removes the share item instead of pinning it to the
      * toolbar.
      */
     private boolean shareMenuVisible = true;
     /**
      * Track whose info the progress dialog (id 3) is fetching; null when no fetch is pending. It
      * is saved as a Parcelable, so a fetch interrupted by recreation starts again in
      * onPrepareDialog.
      */
     AudioItem trackInfoItem;
     /**
      * Texts shown in the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog
      * reads them and onSaveInstanceState stores them; a null or empty value hides that section of
      * the dialog.
      */
     String trackInfoTitle;
     String trackInfoArtist;
     String trackInfoAlbum;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
     /**
      * Content view of dialog 2. It is inflated once in onCreateDialog and reused by
      * onPrepareDialog each time the dialog is shown.
      */
     private View trackInfoView;
     /**
      * Vertical scroll of the info dialog. It is captured on save and reapplied after the dialog
      * text is laid out.
      */
     int trackInfoScrollY;
     /**
      * True while dialog 2 is meant to be visible; its OK button and cancel clear it. It also
      * switches the initial playlist load in onCreate to a max age of zero.
      */
     boolean trackInfoShowing;

     private SetRingtoneReceiver ringtoneReceiver;
     /**
      * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 when
      * nothing is pending. The value doubles as the runtime permission request code.
      * pendingTrackIndex holds the matching track index, -1 when none, and both are cleared
      * together on each denial, cancel or completion.
      */
     private int pendingPermissionType = -1;
     private int pendingTrackIndex = -1;
     InfoLoader infoLoader;
     /**
      * Uri compared by isNewBadHtml: a live stream whose uri equals it gets empty info instead of
      * a remote lookup. Saved and restored under the key "LastBad7Html".
      */
     volatile String lastBadHtml;
     private PlayerType streamMode = PlayerType.STREAM;
     /**
      * Background reconciliation of cache records; onStop cancels it and drops the reference.
      */
     private CacheSyncTask cacheSyncTask;
     /**
      * One Toast reused by showToast, so a new message replaces the one on screen instead of
      * queueing behind it.
      */
     private Toast toast = null;
     /**
      * Tints for enabled and dimmed controls. These defaults hold until applyThemeColors replaces
      * them in onCreate, and again when the toolbar swatch is ready.
      */
     private int activeColor = 0xDfffffff;
     private int inactiveColor = 0xDfffffff;
     /**
      * -1 until AppLabels.getAppNameId is called in onCreate.
      */
     int brandingId = -1;
     /**
      * The activity's own list, null until onCreate builds it or the playlist manager delivers it.
      * The service may hold this same object or a separate one from the same source;
      * isPlayingCurrentPlaylist compares sources, not identity.
      */
     private Playlist playlist;
     protected RecyclerView recyclerView;
     protected LinearLayoutManager layoutManager;
     private MenuItem refreshItem;
     /**
      * Set when a refresh animation was requested before the refresh menu item existed;
      * onCreateOptionsMenu starts it then. Saved across recreation.
      */
     private boolean progressPending;
     /**
      * Request to start track 0 once both the list and the service are ready. It is consumed by
      * onServiceConnected or refreshPlaylistView, and onCreate sets it false.
      */
     private boolean pendingFirstPlay;
     /**
      * Set when the activity is kept for a configuration change, and reset in onPause.
      */
     private boolean configChanging;
     /**
      * Fields set by cacheConnection. cacheService is null until it connects, and every use of it
      * is checked first.
      */
     private AudioCacheApi cacheWatcher;
     private AudioCacheService cacheService;
     private boolean cacheBound;
     /**
      * Phase of the paused blink; each blinker tick flips it.
      */
     private boolean blinkState = false;
     /**
      * Created with the activity on the main thread, so runnables posted to it run on the UI
      * thread.
      */
     private final Handler handler = new Handler();
     /**
      * Display rotation read in onCreate; -1 when no display was returned.
      */
     private int rotation = -1;
     /**
      * Track index from the launching Intent's "AutoPlayTrack" extra, -1 for none. Whichever of
      * onServiceConnected or refreshPlaylistView runs with both the list and the service ready
      * plays it, then resets it to -1, so it plays only once.
      */
     private int autoPlayTrack = -1;

     /**
      * Runs when the player service binds. It takes the service and syncs the controls, then
      * reconciles which playlist object both sides use, and only after that handles any pending
      * auto-play.
      */
     private ServiceConnection playerConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName className, IBinder service) {
               ServiceBinder binder = (ServiceBinder) service;
               // The service may still be null here, so each later step checks it before use.
               audioService = (AudioService) binder.serviceRef.get();
               serviceBound = true;
               refreshPlayerUi();
               // A service already paused on this list gets the same blinking time text that the
               // Paused broadcast would start.
               if (audioService != null && isPlayingCurrentPlaylist() &&
                     audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                         blinker.start();
                    }
               }

               if (playlist != null) {
                    if (audioService != null) {
                         Playlist serviceList = audioService.getPlaylist();

                         // When the service already holds a non-empty list from the same source,
                         // the activity adopts that object, and points the adapter at it, so row
                         // highlights and indexes match what is playing. A list from another
                         // source is left alone, so playback of another page's list continues.
                         if (serviceList != null && serviceList.size() != 0) {
                              boolean resetPlayer = playlist.isSameSource(serviceList);

                              if (resetPlayer) {
                                   playlist = serviceList;
                                   audioService.startPosition = 0;
                                   audioService.setAutoResume(false);

                                   AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.setPlaylist(serviceList);
                                   }
                              }
                         } else {
                              audioService.setPlaylist(playlist);
                              audioService.startPosition = 0;
                              audioService.setAutoResume(false);
                         }

                         // An explicit launch track wins over pendingFirstPlay. Both are cleared
                         // after the play, so a later connection does not play the track again.
                         if (autoPlayTrack >= 0) {
                              playTrack(autoPlayTrack);
                              autoPlayTrack = -1;
                              pendingFirstPlay = false;
                         } else {
                              if (pendingFirstPlay) {
                                   playTrack(0);
                                   pendingFirstPlay = false;
                              }
                         }
                    }
               }
               // Indicators are drawn from the stored preference values.
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
          }

          @Override
          public void onServiceDisconnected(ComponentName className) {
               // Only the flag is cleared; audioService keeps its reference until onDestroy.
               serviceBound = false;
          }
     };
     // connection to the audio cache service
     private ServiceConnection cacheConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName className, IBinder service) {
               ServiceBinder binder = (ServiceBinder) service;
               // cacheService stays null until this runs. While it is null, the context menu's
               // download and delete actions fall back to starting AudioCacheService with an
               // Intent.
               cacheService = (AudioCacheService) binder.serviceRef.get();
               cacheBound = true;
               cacheService.setCurrentFile("audio_cache.dat");
               cacheService.mergeAndDelete("Audio529109_cache.dat");
          }

          @Override
          public void onServiceDisconnected(ComponentName className) {
               // cacheWatcher is cleared together with the binding.
               cacheBound = false;
               cacheWatcher = null;
          }
     };

     @Override
     protected void setContentView() {
          setContentView(R.layout.audio_main);
     }

     @Override
     protected boolean isParentReachable() {
          return themeChecker.isReachable(this, "material");
     }

     @Override
     protected boolean isToolbarEnabled() {
          return true;
     }

     @Override
     protected boolean isDetailActivity() {
          return false;
     }

     @Override
     public String[] getParentClassNamesArray() {
          // Names of the activities that count as parents come from a string array resource.
          return getResources().getStringArray(R.array.activity_000_classes);
     }

     @Override
     protected boolean getHandleCustomWindowColor() {
          return false;
     }

     @Override
     protected String getActivityTypeForAnalytics() {
          return "Audio";
     }

     @Override
     protected String getActivityTitleForAnalytics() {
          return getString(R.string.Audio529109_activity_title);
     }

     /**
      * Builds "audio_event" from the activity type in lower case.
      */
     private static String getEventName() {
          return "Audio".toLowerCase() + "_event";
     }

     /**
      * Builds the share text for one track: the title, then the non-empty parts of artist, album
      * and year in parentheses, comma separated, then the uri for web links. For title "Song", no
      * artist, album "B" and year "2001" the name is "Song (B, 2001)". A track without a title
      * falls back to its uri, and a null track to an empty name. Either way, the name is wrapped
      * in the listening_to format string.
      */
     private String describeTrack(AudioItem track) {
          String trackName = "";
          if (track != null) {
               String title = track.title;
               if (title != null && title.length() > 0) {
                    String artist = track.artist;
                    String album = track.album;
                    String year = track.year;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;

                    // Each branch adds a part only when it is non-empty, and puts ", " only
                    // between two present parts, so no leading or trailing separator appears.
                    if (hasArtist || hasAlbum || hasYear) {
                         title = title + " (";
                         if (hasArtist) {
                              title = title + artist;
                              if (hasAlbum) {
                                   title = title + ", " + album;
                                   if (hasYear) {
                                        title = title + ", " + year;
                                   }
                              } else {
                                   if (hasYear) {
                                        title = title + ", " + year;
                                   }
                              }
                         } else {
                              if (hasAlbum) {
                                   title = title + album;
                                   if (hasYear) {
                                        title = title + ", " + year;
                                   }
                              } else {
                                   if (hasYear) {
                                        title = title + year;
                                   }
                              }
                         }
                         title = title + ")";
                    }

                    // Web links get their uri appended after a space, giving "Song (A)", a space,
                    // then the uri.
                    if (track.isWebLink()) {
                         if (title.length() > 0) {
                              title = title + " ";
                         }
                         title = title + track.uri;
                    }
                    trackName = title;
               } else {
                    String fileName = track.uri;
                    if (fileName != null && fileName.length() > 0) {
                         trackName = track.uri;
                    }
               }
          }
          return getString(R.string.listening_to, trackName);
     }

     /**
      * Each tick flips currentTimeView between visible and invisible, making the elapsed time
      * blink while paused. It is started on Paused and stopped through stopBlink for the other
      * states.
      */
     private BlinkTimer blinker = new BlinkTimer(new Runnable() {
          @Override
          public void run() {
               if (currentTimeView != null) {
                    if (blinkState) {
                         currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                         currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
               }
          }
     });

     /**
      * Moves the seek bar and elapsed time to the service position. It posts itself again one
      * second later only while the service is playing, so the loop ends by itself after a pause or
      * stop. A position of -1 means none and shows "0:00".
      */
     private Runnable progressUpdater = new Runnable() {
          @Override
          public void run() {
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

                         if (audioService.isPlaying()) {
                              seekBar.postDelayed(progressUpdater, 1000);
                         }
                    }
               }
          }
     };

     /**
      * Stops the blink and forces the time visible, so a blink stopped mid-cycle does not leave
      * the time hidden.
      */
     private void stopBlink() {
          if (blinker != null) {
               if (currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
               }
          }
     }

     /**
      * Brings the seek bar, times, title and play/pause buttons into line with the service. The
      * seek bar is looked up afresh because onStop drops it. Without a service, or with the
      * service on another list, everything resets to zero, the "no track" title is shown and the
      * rows are redrawn. For a prepared player, the bar's max becomes the duration in the same
      * units as the position, and the one-second updater is posted while playing.
      */
     private void refreshPlayerUi() {
          seekBar = (SeekBar) findViewById(R.id.seekbar);

          if (seekBar != null) {
               if (audioService == null || !isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
                    return;
               }

               seekBar.setEnabled(true);
               int position;

               if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when none is known or the
                    // shown one is the "no track" placeholder. A title set by a broadcast or
                    // restored from saved state is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                         setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                         seekBar.setProgress(position);
                         setCurrentTimeText(TimeFormat.format(position));
                    } else {
                         seekBar.setProgress(0);
                         setCurrentTimeText("0:00");
                    }

                    // position is reused for the duration; -1 again shows "0:00".
                    position = audioService.getDuration();
                    if (position != -1) {
                         setTotalTimeText(TimeFormat.format(position));
                    } else {
                         setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressUpdater, 1000);
                    }
               } else {
                    // An unprepared player shows an enabled bar at zero.
                    seekBar.setProgress(0);
               }

               // Only user drags act. They seek the service when it plays this list, and otherwise
               // still update the time text so the label follows the thumb.
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar related, int progress, boolean fromUser) {
                         if (fromUser) {
                              if (audioService != null) {
                                   if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                   }
                                   setCurrentTimeText(TimeFormat.format(progress));
                              }
                         }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar related) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar related) {
                    }

               });

               updatePlayPauseButtons(audioService.isPlaying());
          }
     }

     /**
      * The three setters look their view up once and cache it. onStop clears titleView and
      * seekBar, so a recreated layout is found again.
      */
     private void setCurrentTimeText(String timeText) {
          if (currentTimeView == null) {
               currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
               currentTimeView.setText(timeText);
          }
     }

     private void setTotalTimeText(String timeText) {
          if (totalTimeView == null) {
               totalTimeView = (TextView) findViewById(R.id.time_total);
          }
          if (totalTimeView != null) {
               totalTimeView.setText(timeText);
          }
     }

     private void setTrackTitle(String title) {
          // statusText is recorded even when the view is missing, because it is saved in the
          // instance state and the receivers compare it against the "no track" placeholder.
          statusText = title;
          if (titleView == null) {
               titleView = (TextView) findViewById(R.id.track_title);
          }
          if (titleView != null) {
               titleView.setText(title);
          }
     }

     /**
      * Swaps the refresh item for a progress view. Before the options menu exists, the request is
      * remembered in progressPending and carried out by onCreateOptionsMenu.
      */
     private void startRefreshAnimation() {
          if (refreshItem != null) {
               android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
               progressPending = false;
          } else {
               progressPending = true;
          }
     }

     /**
      * Restores the plain refresh item and cancels any deferred start.
      */
     private void stopRefreshAnimation() {
          if (refreshItem != null) {
               android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
          }
          progressPending = false;
     }

     /**
      * Shows pause only when playing and the service holds this list; every other case shows play.
      * A service playing another list therefore leaves this page offering play.
      */
     private void updatePlayPauseButtons(boolean playing) {
          if (playing && isPlayingCurrentPlaylist()) {
               if (playButton == null) {
                    playButton = (ImageButton) findViewById(R.id.play);
               }
               if (playButton != null) {
                    playButton.setVisibility(View.GONE);
               }

               if (pauseButton == null) {
                    pauseButton = (ImageButton) findViewById(R.id.pause);
               }
               if (pauseButton != null) {
                    pauseButton.setVisibility(View.VISIBLE);
               }
          } else {
               if (playButton == null) {
                    playButton = (ImageButton) findViewById(R.id.play);
               }
               if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
               }
               if (pauseButton == null) {
                    pauseButton = (ImageButton) findViewById(R.id.pause);
               }
               if (pauseButton != null) {
                    pauseButton.setVisibility(View.GONE);
               }
          }
     }

     /**
      * SHUFFLE tints the icon with activeColor. SEQUENTIAL and any other value reset the drawable
      * and use the dimmed color.
      */
     private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
          ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
          if (indicator != null) {
               switch (shuffleMode) {
                    case SHUFFLE:
                         indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;

                    case SEQUENTIAL:
                    default:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
               }
          }
     }

     /**
      * ONE_TRACK and ALL_TRACKS are tinted active, each with its own icon. OFF and anything else
      * use the plain repeat icon, dimmed.
      */
     private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
          ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
          if (indicator != null) {
               switch (repeatMode) {
                    case ONE_TRACK:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                         indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;

                    case ALL_TRACKS:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         indicator.setColorFilter(ThemeUtils.resolveAttributeColor(this, R.attr.colorPrimary));
                         indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;

                    case OFF:
                    default:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
               }
          }
     }

     /**
      * Named preference file holding the shuffle and repeat modes. The list position and player
      * state go to getPreferences instead, which is private to this activity class.
      */
     private SharedPreferences getPrefs() {
          return getSharedPreferences("com.mivorio.dev455392.app969479.AudioActivity", Context.MODE_PRIVATE);
     }

     /**
      * Reads the mode stored as an enum name, with SEQUENTIAL when no value is stored.
      * Enum.valueOf throws IllegalArgumentException for a stored string that names no constant, so
      * only names written by setPlaylistMode belong under this key.
      */
     private Playlist.ShuffleMode getShuffleMode() {
          Playlist.ShuffleMode shuffleMode = null;
          SharedPreferences prefs = getPrefs();

          if (prefs != null) {
               shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
          }

          if (shuffleMode == null) {
               if (playlist != null) {
                    shuffleMode = playlist.shuffleMode;
               } else if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
               } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               }
          }

          return shuffleMode;
     }

     /**
      * Applies the mode to our list and the service's list, reshuffling ours when shuffle turns
      * on. It then redraws the indicator, stores the mode name with a synchronous commit, and
      * shows the confirmation when one is given. Menu paths pass null to skip the toast; the
      * toolbar button passes text.
      */
     private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
          if (playlist != null) {
               playlist.shuffleMode = shuffleMode;
               if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
               }
          }

          Playlist sourceList = null;
          if (audioService != null) {
               sourceList = audioService.getPlaylist();
          }

          if (sourceList != null) {
               sourceList.shuffleMode = shuffleMode;
               if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is only reshuffled when it differs from ours
                    boolean playlistChanged = (playlist != null ? !sourceList.hasSameOrder(playlist) : true);
                    if (playlistChanged) {
                         sourceList.shuffle();
                    }
               }
          }

          updateShuffleIndicator(shuffleMode);

          SharedPreferences prefs = getPrefs();

          if (prefs != null) {
               SharedPreferences.Editor spe = prefs.edit();
               if (spe != null) {
                    spe.putString("PLAYLIST_MODE", shuffleMode.name());
                    spe.commit();
               }
          }

          if (confirmation != null && confirmation.length() > 0) {
               showToast(confirmation);
          }
     }

     /**
      * Same scheme as getShuffleMode: the enum name is stored under "REPEAT_MODE", OFF is used
      * when no value is stored, and valueOf throws on an unknown name.
      */
     private Playlist.RepeatMode getRepeatMode() {
          Playlist.RepeatMode repeatMode = null;
          SharedPreferences prefs = getPrefs();

          if (prefs != null) {
               repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
          }

          if (repeatMode == null) {
               if (playlist != null) {
                    repeatMode = playlist.repeatMode;
               } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
               } else {
                    repeatMode = Playlist.RepeatMode.OFF;
               }
          }

          return repeatMode;
     }

     /**
      * Pushes the mode to the service first, then to our list, the indicator and the preference
      * file. The confirmation is shown only when non-empty.
      */
     private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
          if (audioService != null) {
               audioService.setRepeatMode(repeatMode);
          }
          if (playlist != null) {
               playlist.repeatMode = repeatMode;
          }
          updateRepeatIndicator(repeatMode);

          SharedPreferences prefs = getPrefs();

          if (prefs != null) {
               SharedPreferences.Editor spe = prefs.edit();
               if (spe != null) {
                    spe.putString("REPEAT_MODE", repeatMode.name());
                    spe.commit();
               }
          }

          if (confirmation != null && confirmation.length() > 0) {
               showToast(confirmation);
          }
     }

     /**
      * Marks the track as current on our list, even when nothing plays. When the adapter has an
      * item at that index and the service exists, it hands our list to the service and sends the
      * play action with the index. Before the service is bound, the play Intent also binds it and
      * onServiceConnected refreshes the controls; once bound, the refresh happens here.
      */
     private void playTrack(int trackIndex) {
          if (playlist != null) {
               playlist.setCurrentIndex(trackIndex);
          }

          // The track is read through the adapter, so an index the adapter lacks plays nothing.
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          AudioItem track = null;
          if (adapter != null) {
               track = adapter.getItem(trackIndex);
          }

          if (track != null && audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", trackIndex);
               startService(playIntent);
               // Forces the track title to be refreshed
               titleView = null;

               if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
               } else {
                    refreshPlayerUi();
               }
          }
     }

     /**
      * Fills the info dialog fields from the track and, for a non-empty FileEntry, from its stream
      * status, then swaps the progress dialog (3) for the info dialog (2). The dialog work is
      * posted to handler so it runs on the UI thread. Artist, album and year are cleared here, so
      * those sections stay hidden.
      */
     void showTrackInfo(final AudioItem track, final FileEntry info) {
          infoLoader = null;
          trackInfoItem = null;

          if (handler != null) {
               handler.post(new Runnable() {
                    @Override
                    public void run() {
                         removeDialog(3);
                         String status = "";
                         // FileEntry.empty() is compared by reference; any other entry is treated
                         // as stream data.
                         if (info != null && info != FileEntry.empty()) {
                              String newLine = System.getProperty("line.separator");
                              if (info.getSongTitle().length() > 0) {
                                   // A stream song title goes under the track title after a blank
                                   // line: "Station", an empty line, then "Song".
                                   trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
                              } else {
                                   trackInfoTitle = track.title;
                              }
                              StringBuilder sb = new StringBuilder();
                              // The status text lists, one per line: online or offline (from
                              // status != 0), current and unique listeners, peak listeners,
                              // maximum listeners and bitrate.
                              sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                              sb.append(newLine).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                              sb.append(newLine).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                              sb.append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                              sb.append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate));
                              status = sb.toString();
                         } else {
                              trackInfoTitle = track.title;
                         }

                         trackInfoShoutcast = status;
                         trackInfoArtist = "";
                         trackInfoAlbum = "";
                         trackInfoYear = "";
                         trackInfoDescription = track.description;
                         trackInfoScrollY = 0;
                         trackInfoShowing = true;
                         showDialog(2);
                         isNewBadHtml(track.uri);
                    }
               });
          }
     }

     /**
      * Asks SetRingtoneService to install one track as the given system sound. It requires mounted
      * external storage, a playlist, a valid index and a non-live track, and a ringtone also
      * requires telephony. Each failed check shows a long toast and stops. The item, the playlist
      * folder and the RingtoneManager type travel as extras, and the outcome comes back as a
      * SetRingtoneService broadcast.
      */
     private void setAsSound(final int trackIndex, final int soundType) {
          if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
               if (playlist != null) {
                    AudioItem selectedItem = null;

                    if (playlist.isValidIndex(trackIndex)) {
                         selectedItem = playlist.getItem(trackIndex);
                    }

                    if (selectedItem != null) {
                         if (selectedItem.type.isLiveStream()) {
                              Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                   Toast.LENGTH_LONG).show();
                              return;
                         } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                              Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                              return;
                         }
                         Intent intent = new Intent(this, SetRingtoneService.class);
                         intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_ITEM", selectedItem);
                         intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                         intent.putExtra("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_TYPE", soundType);
                         startService(intent);
                    } else {
                         Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                    }
               } else {
                    Toast.makeText(this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
               }
          } else {
               Toast
                    .makeText(
                         this,
                         getString(
                              R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(soundType)),
                         Toast.LENGTH_LONG).show();
          }
     }

     /**
      * Maps the three supported sound types to their labels. Any other value throws, so callers
      * pass only these three.
      */
     private String getSoundTypeName(int soundType) {
          int resId;
          switch (soundType) {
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
                    throw new IllegalArgumentException("Invalid type: " + soundType);
          }
          return getString(resId);
     }

     /**
      * First step, used when the app may not change system settings. It records the pending
      * request and asks for confirmation. OK opens the system write-settings screen for this
      * package with request code 50, and onActivityResult continues from there; Cancel or
      * dismissal drops the pending request.
      */
     private void requestWriteSettingsPermission(int permission, int trackIndex) {
          pendingPermissionType = permission;
          pendingTrackIndex = trackIndex;

          showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                         case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;

                         case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev455392.app969479"));
                              startActivityForResult(intent, 50);
                              break;

                         default:
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                    }
               }
          }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
               }
          });
     }

     /**
      * Second step: records the request and makes sure external storage can be written before
      * calling setAsSound. With the permission missing, it either shows an explanation first, when
      * the system wants a rationale, or asks directly. The request code is the sound type 1, 2 or
      * 3, which onRequestPermissionsResult maps back. With the permission present, the sound is
      * set at once and the pending state cleared.
      */
     private void requestStoragePermission(int permission, int trackIndex) {
          pendingPermissionType = permission;
          pendingTrackIndex = trackIndex;

          if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
               if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                   case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                   case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio529109.this,
                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                             pendingPermissionType);
                                        break;

                                   default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                              }
                         }
                    }, new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                         }
                    });
               } else {
                    ActivityCompat.requestPermissions(this,
                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         permission);
               }
          } else {
               // 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
               // group ids.
               switch (permission) {
                    case 1:
                         setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                         break;

                    case 2:
                         setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                         break;

                    case 3:
                         setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                         break;

                    default:
                         break;
               }

               pendingPermissionType = -1;
               pendingTrackIndex = -1;
          }
     }

     /**
      * Maps the request code back to a sound type and sets it for pendingTrackIndex when the first
      * result is a grant. An empty grantResults array, which Android delivers when the request is
      * interrupted, counts as a denial. Pending state is cleared afterwards for every request
      * code.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode,
             String[] permissions, int[] grantResults) {
          switch (requestCode) {
               case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

               case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

               case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

               default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
          }
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
     }

     /**
      * Request 50 returns from the write-settings screen. Its result code is not used; the
      * permission is checked again, and when it is granted with a request still pending, the
      * storage step runs.
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          if (requestCode == 50) {
               if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                         requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
               } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
               }
          }
          super.onActivityResult(requestCode, resultCode, data);
     }

     /**
      * Null or empty messages are ignored. The single Toast is created lazily with empty text and
      * given the new text each time.
      */
     private void showToast(String message) {
          if (message != null && message.length() > 0) {
               if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
               if (toast != null) {
                    toast.setText(message);
                    toast.show();
               }
          }
     }

     /**
      * True only when both sides exist and the service's list comes from the same source as ours.
      * The receivers, controls and menu actions use it to ignore playback of other pages' lists.
      */
     private boolean isPlayingCurrentPlaylist() {
          return (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist()));
     }

     /**
      * Before Android M, writing system settings needs no runtime grant, so true is returned.
      */
     private boolean canWriteSettings() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               return Settings.System.canWrite(this);
          } else {
               return true;
          }
     }

     /**
      * OK and Cancel share one listener, which tells them apart by the which argument. Back
      * presses and outside taps go to cancelListener.
      */
     private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
          android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
          builder
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create().show();
     }

     /**
      * Derives the control tints. With highlightColor -1, the active color is the toolbar theme's
      * text color, or stays as it was when no toolbar theme is set; otherwise it is the highlight.
      * The inactive color is the dimmed active color under a toolbar theme, and equals the active
      * color otherwise. Play, pause, previous, next and the texts take the active color; the
      * shuffle and repeat icons take the inactive one until their indicators are redrawn.
      */
     private void applyThemeColors(int highlightColor) {
          if (highlightColor == -1) {
               int menuThemeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
               if (menuThemeId != 0) {
                    int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, menuThemeId));
                    activeColor = textColor;
               }
          } else {
               activeColor = highlightColor;
          }
          inactiveColor = activeColor;

          int menuThemeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
          if (menuThemeId != 0) {
               inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, menuThemeId), activeColor);
          }
          ImageView imageView = (ImageView) findViewById(R.id.play);
          if (imageView != null) {
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.pause);
          if (imageView != null) {
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          TextView textView = (TextView) findViewById(R.id.track_title);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }

          textView = (TextView) findViewById(R.id.time_current);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }

          imageView = (ImageView) findViewById(R.id.prev);
          if (imageView != null) {
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.next);
          if (imageView != null) {
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.indicator_shuffle);
          if (imageView != null) {
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.indicator_repeat);
          if (imageView != null) {
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }

          textView = (TextView) findViewById(R.id.time_total);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }
     }

     /**
      * Asks the playlist manager service to load the saved JSON file. maxAge is in milliseconds:
      * onCreate passes 86400000 (one day) or 0. The answer comes back as a PLAYLIST_LOADED or
      * PLAYLIST_NOT_LOADED broadcast.
      */
     private void loadPlaylist(long maxAge) {
          Intent playlistIntent = new Intent("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.action.LOAD", null, this, Audio529109_PlaylistManager.class);
          playlistIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529109_playlist.json");
          playlistIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
          startService(playlistIntent);
     }

     /**
      * Rebuilds the playlist from the track resource arrays. A shell list with name, origin, modes
      * and owner goes into the manager's static slot before the service starts, and the service
      * fills and saves that list. The refresh animation runs until PLAYLIST_EXPANDED or an
      * expanding error arrives.
      */
     private void expandPlaylist() {
          Intent expandIntent = new Intent("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529109_PlaylistManager.class);
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.name = "Audio529109/playlist_969479_455392_529109";
          expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
          expander.shuffleMode = getShuffleMode();
          expander.repeatMode = getRepeatMode();
          expander.ownerClassName = getClass().getName();
          Playlist expandList = expander.build();
          Audio529109_PlaylistManager.setLoadedPlaylist(expandList);
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529109_track_files);
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529109_track_titles);
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529109_track_descriptions);
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529109_track_types);
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529109_playlist.json");
          expandIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
          startService(expandIntent);
          startRefreshAnimation();
     }

     /**
      * Shows the playlist and settles pending auto-play. The adapter is created on first use and
      * retargeted later, and the scroll position comes from the saved "listIndex". A pending track
      * plays only when the service is stopped, or paused on another list, so playback in progress
      * is left alone. pendingFirstPlay plays track 0 under the same rule.
      */
     private void refreshPlaylistView() {
          if (recyclerView == null) {
               return;
          }

          if (recyclerView.getAdapter() == null) {
               recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529109));
          } else {
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                    adapter.setPlaylist(playlist);
               }
          }

          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
          if (prefs != null) {
               int listIndex = prefs.getInt("listIndex", 0);
               if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
               }
          }

          if (playlist != null && audioService != null) {
               // autoPlayTrack is cleared whether or not it played.
               if (autoPlayTrack >= 0) {
                    boolean sameAsPlayer = playlist.isSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayer)) {
                         playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
               } else {
                    if (!pendingFirstPlay) {
                         return;
                    }
                    boolean sameAsPlayer = playlist.isSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayer)) {
                         playTrack(0);
                    }
               }
               pendingFirstPlay = false;
          }
     }

     /**
      * Passes the current playlist through the manager's static slot and asks the service to write
      * it to the JSON file.
      */
     private void savePlaylist() {
          Intent playlistIntent = new Intent("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.action.SAVE", null, this, Audio529109_PlaylistManager.class);
          playlistIntent.putExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.FILENAME", "Audio529109_playlist.json");
          Audio529109_PlaylistManager.setLoadedPlaylist(playlist);
          startService(playlistIntent);
     }

     // Hands the given playlist to the player service, keeping the current track where possible
     private void updateServicePlaylist(Playlist newPlaylist) {
          // Nothing happens without a service or a new list. When the service's list differs in
          // content from ours and comes from another source, the method returns before
          // setPlaylist, leaving that playback alone. A service with no list gets the new one
          // without any index or state being copied.
          if (audioService != null && newPlaylist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null) {
                    Playlist.isDebugEnabled();
                    if (!servicePlaylist.contentEquals(playlist)) {
                         if (!servicePlaylist.isSameSource(newPlaylist)) {
                              return;
                         }
                         // The service's index counts only if it still points at the item the
                         // service is playing. Otherwise the new list is searched by item, then by
                         // uri. For example, a service at index 1 that now plays the third track
                         // yields index 2, if that track is third in the new list.
                         int trackIndex = servicePlaylist.getCurrentIndex();
                         if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                              AudioItem audioTrack = audioService.getCurrentItem();
                              if (audioTrack != null) {
                                   trackIndex = newPlaylist.indexOf(audioTrack);
                                   if (trackIndex == -1) {
                                        trackIndex = newPlaylist.indexOfUri(audioTrack.uri);
                                   }
                              } else {
                                   trackIndex = -1;
                              }
                         }
                         // An index of -1, or one outside the new list, leaves the new list's
                         // current index unchanged.
                         if (newPlaylist.isValidIndex(trackIndex)) {
                              newPlaylist.setCurrentIndex(trackIndex);
                         }
                    }
                    // The new list takes the service's playback state.
                    newPlaylist.state = audioService.getState();
               }
               audioService.setPlaylist(newPlaylist);
               audioService.startPosition = 0;
          }
     }

     /**
      * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
      * manager counts as having telephony.
      */
     private boolean hasTelephony() {
          TelephonyManager telephonyManager = (TelephonyManager)
               getSystemService(Context.TELEPHONY_SERVICE);
          return (telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
     }

     /**
      * Stores the first fully visible row, plus the playlist state name and current index, in this
      * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
      * row is fully shown, and that is saved as 0.
      */
     private void savePlaybackState() {
          if (layoutManager != null) {
               int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
               if (listIndex == -1) {
                    listIndex = 0;
               }

               SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
               if (prefs != null) {
                    SharedPreferences.Editor spe = prefs.edit();

                    if (spe != null) {
                         spe.putInt("listIndex", listIndex);
                         if (playlist != null) {
                              // name() is called on playlist.state, so the state must be set on
                              // any playlist saved here.
                              spe.putString("playerState", playlist.state.name());
                              spe.putInt("currentTrack", playlist.getCurrentIndex());
                         }
                         spe.commit();
                    }
               }
          }
     }

     /**
      * True for a non-null uri that differs from lastBadHtml; onPrepareDialog fetches remote info
      * only in that case.
      */
     private boolean isNewBadHtml(String url) {
          return (url != null && !url.equals(lastBadHtml));
     }

     /**
      * Brings cache records in line with the download policy and the player. The activity field
      * must be set before execute, because doInBackground reads its playlist and services off the
      * UI thread. The result says whether any record changed, and onPostExecute then redraws the
      * list.
      */
     final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
          Audio529109 activity;

          @Override
          protected Boolean doInBackground(Boolean... args) {
               boolean changed = false;
               if (activity.playlist != null && activity.cacheService != null) {
                    // Both policy answers are read once per run and applied to every track.
                    boolean keepDownloads = DownloadPolicy.isCachingAllowed();
                    boolean downloadAll = DownloadPolicy.canDownload();

                    if (activity.audioService != null) {
                         boolean isPlaylistBeingPlayed = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                         // When another list is playing, AudioItem.empty() is compared instead, so
                         // no track of ours counts as playing.
                         AudioItem currentTrack = isPlaylistBeingPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();
                         int trackCount = activity.playlist.size();

                         // isCancelled is checked before each track, so the cancel in onStop ends
                         // the loop early.
                         for (int i = 0; i < trackCount && !isCancelled(); i++) {
                              AudioItem track = activity.playlist.getItem(i);
                              if (track != null) {
                                   String url = track.uri;
                                   boolean isTrackBeingPlayed = track.isSameTrack(currentTrack);

                                   // Tracks without a cache record skip the lock and download
                                   // steps.
                                   if (activity.cacheService.hasItem(url)) {
                                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                        if (cacheItem.complete) {
                                             // Unlock the file unless it is kept and still on disk
                                             if (!keepDownloads || activity.cacheService == null ||
                                                   cacheItem.filePath == null || cacheItem.filePath.length() <= 0 ||
                                                   !new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists()) {
                                                  activity.cacheService.setComplete(url, false);
                                                  changed = true;
                                             }
                                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                             // Lock the file if it is kept and still on disk, otherwise forget it
                                             if (keepDownloads && activity.cacheService != null &&
                                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                   new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists()) {
                                                  activity.cacheService.setComplete(url, true);
                                             } else {
                                                  activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                             }
                                             changed = true;
                                        }

                                        // Now start or stop downloading the track
                                        CacheItem.Status state = cacheItem.state;

                                        // Queued items are handed to the download queue only when
                                        // the policy allows downloading everything. Live streams
                                        // and non-downloadable items are skipped.
                                        if (downloadAll && state == CacheItem.Status.QUEUED) {
                                             if (track.isDownloadable()) {
                                                  if (!track.type.isLiveStream()) {
                                                       activity.cacheService.enqueueDownload(track.uri);
                                                  }
                                             }
                                        } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                             && (isPlaylistBeingPlayed == false || isTrackBeingPlayed == false)) {
                                             // Marked as playing but not actually being played
                                             activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                             changed = true;
                                        }
                                   }

                                   // The track the service is playing from this list gets
                                   // STREAMING or PLAYING, or PAUSED when paused. A stopped
                                   // service leaves its record alone.
                                   if (isPlaylistBeingPlayed && isTrackBeingPlayed) {
                                        if (activity.audioService.isPlaying()) {
                                             if (activity.audioService.isStreaming()) {
                                                  activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                             } else {
                                                  activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                             }
                                             changed = true;
                                        } else if (activity.audioService.isPaused()) {
                                             activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                             changed = true;
                                        }
                                   }
                              }
                         }
                    } else {
                         // Without the player service only the lock state of cached files is fixed up
                         int trackCount = activity.playlist.size();
                         for (int i = 0; i < trackCount && !isCancelled(); i++) {
                              AudioItem track = activity.playlist.getItem(i);
                              if (track != null) {
                                   String url = track.uri;

                                   if (activity.cacheService.hasItem(url)) {
                                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                        if (cacheItem.complete) {
                                             if (!keepDownloads || activity.cacheService == null ||
                                                   cacheItem.filePath == null || cacheItem.filePath.length() <= 0 ||
                                                   !new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists()) {
                                                  activity.cacheService.setComplete(url, false);
                                                  changed = true;
                                             }
                                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                             if (keepDownloads && activity.cacheService != null &&
                                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                   new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists()) {
                                                  activity.cacheService.setComplete(url, true);
                                             } else {
                                                  activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                             }
                                             changed = true;
                                        }
                                   }
                              }
                         }
                    }
               }
               return changed;
          }

          @Override
          protected void onPostExecute(Boolean result) {
               // Skipped after cancellation, and when nothing changed.
               if (!isCancelled() && result) {
                    if (activity.recyclerView != null) {
                         RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                         if (adapter != null) {
                              adapter.notifyDataSetChanged();
                         }
                    }
               }
          }

          @Override
          protected void onCancelled() {
          }

     }

     /**
      * Turns player service broadcasts into control updates. Each broadcast is ignored unless the
      * service is playing this list, so another page's playback does not move these controls.
      */
     public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();

               if (!isPlayingCurrentPlaylist()) {
                    return;
               }

               if ("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for a state text that names no
                    // PlaybackState, and NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                         case Stopped:
                              if (seekBar == null) {
                                   seekBar = (SeekBar) findViewById(R.id.seekbar);
                              }
                              if (seekBar != null) {
                                   seekBar.setProgress(0);
                              }
                              setCurrentTimeText("0:00");
                              updatePlayPauseButtons(false);
                              stopBlink();
                              // The title is blanked on stop, but the "no track" placeholder stays
                              // when that is what is shown.
                              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                   setTrackTitle("");
                              }
                              break;

                         // Playing recomputes the whole player view, which also posts the
                         // one-second position updater again.
                         case Playing:
                              refreshPlayerUi();
                              updatePlayPauseButtons(true);
                              stopBlink();
                              break;

                         // Preparing shows the pause button, the new title and a zeroed position.
                         case Preparing:
                              if (audioService != null) {
                                   setTrackTitle(audioService.getNowPlayingText());
                              }
                              updatePlayPauseButtons(true);
                              stopBlink();
                              if (seekBar != null) {
                                   seekBar.setProgress(0);
                              }
                              setCurrentTimeText("0:00");
                              break;

                         // Paused starts the blink; the Playing and Preparing branches stop it.
                         case Paused:
                              updatePlayPauseButtons(false);
                              if (blinker != null) {
                                   blinker.start();
                              }
                              break;

                         default:
                              break;
                    }

                    // Rows are redrawn after each state change, so every row reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
               } else if ("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                         int position = intent.getIntExtra("com.mivorio.dev455392.app969479.extra.SEEK_POSITION", 0);
                         seekBar.setProgress(position);
                         setCurrentTimeText(TimeFormat.format(position));
                    }
               } else if ("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.NOW_PLAYING_TEXT");
                    if (trackText != null && trackText.length() != 0) {
                         if (audioService != null) {
                              AudioService.PlaybackState playbackState = audioService.getState();
                              if (playbackState == AudioService.PlaybackState.Stopped) {
                                   if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        trackText = "";
                                   }
                              }
                         }
                    } else {
                         trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
               } else if ("com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED".equals(action)) {
               } else if ("com.mivorio.dev455392.app969479.broadcast.ERROR".equals(action)) {
                    // An error text replaces the title; a missing message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                         setTrackTitle(errorMessage);
                    }
               }
          }
     }

     /**
      * Receives the playlist manager's answers. A loaded or expanded list replaces ours, takes the
      * stored modes, is offered to the service, shown, and its indicators are redrawn. A missing
      * saved list triggers expansion from resources.
      */
     public class PlaylistManagerReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();

               if ("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    Playlist loadedList = null;

                    // Computed before playlist is replaced, so it compares the service's list with
                    // the previous list: true when the service has none or still holds our old
                    // one. Moving it below the assignment would compare against the new list
                    // instead.
                    boolean resetPlayer = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if ((loadedList = Audio529109_PlaylistManager.getLoadedPlaylist()) != null) {
                         playlist = loadedList;

                         // Make sure the playlist uses the correct owner (Audio529087 saves to the
                         // same file), Shuffle and Repeat settings
                         playlist.id = Audio529109.this.getClass().getName();
                         playlist.repeatMode = repeatMode;
                         playlist.shuffleMode = shuffleMode;

                         updateServicePlaylist(playlist);
                         refreshPlaylistView();
                         updateShuffleIndicator(getShuffleMode());
                         updateRepeatIndicator(getRepeatMode());
                         // Writes the list back with the owner id and modes just set.
                         savePlaylist();
                         // Repeats the hand-over for a service that was on our old list, also
                         // resetting the start position.
                         if (resetPlayer) {
                              audioService.setPlaylist(playlist);
                              audioService.startPosition = 0;
                         }

                         refreshPlayerUi();

                         if (audioService != null) {
                              if (isPlayingCurrentPlaylist()) {
                                   if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                        if (blinker != null) {
                                             blinker.start();
                                        }
                                   }
                              }
                         }
                    }
               } else if ("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list exists, so the list is built from the resource arrays.
                    expandPlaylist();
               } else if ("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    Playlist loadedList = null;

                    boolean resetPlayer = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if ((loadedList = Audio529109_PlaylistManager.getLoadedPlaylist()) != null) {
                         playlist = loadedList;

                         // Make sure the playlist uses the correct Shuffle and Repeat settings
                         playlist.repeatMode = repeatMode;
                         playlist.shuffleMode = shuffleMode;

                         updateServicePlaylist(playlist);
                         refreshPlaylistView();
                         updateShuffleIndicator(getShuffleMode());
                         updateRepeatIndicator(getRepeatMode());
                         if (resetPlayer) {
                              audioService.setPlaylist(playlist);
                              audioService.startPosition = 0;
                         }
                    }
                    stopRefreshAnimation();
               } else if ("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
               } else if ("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // This local shadows the statusText field, so the shown title is not touched.
                    String statusText = intent.getStringExtra("com.mivorio.dev455392.app969479.PlaylistManager.extra.STATUS");

                    if (statusText != null) {
                         // valueOf throws for an unknown status name.
                         PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                         switch (status) {
                              case ERROR_SAVING:
                              case ERROR_LOADING:
                                   break;

                              // Only expanding errors stop the animation, because only
                              // expandPlaylist starts it.
                              case ERROR_EXPANDING:
                                   stopRefreshAnimation();
                                   break;

                              default:
                                   break;
                         }
                    }
               }
          }
     }

     public class AudioCacheServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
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
      * Builds the controls and the list, restores the dialog and title state, then decides how the
      * playlist is obtained. Service binding and receiver registration come later, in onStart, so
      * a playlist broadcast is only seen once that has run.
      */
     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          broadcastManager = LocalBroadcastManager.getInstance(this);
          setToolbarTitle(R.string.Audio529109_activity_title);

          // The ViewStub is replaced by the music controls layout; NO_ID lets the inflated root
          // keep the id its own layout gives it.
          ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
          if (stub != null) {
               stub.setLayoutResource(R.layout.music_controls);
               stub.setInflatedId(View.NO_ID);
               if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
               }
          }

          if (playButton == null) {
               playButton = (ImageButton) findViewById(R.id.play);
          }
          if (playButton != null) {
               playButton.setOnClickListener(this);
          }
          if (pauseButton == null) {
               pauseButton = (ImageButton) findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               pauseButton.setOnClickListener(this);
          }
          ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
          if (prevButton != null) {
               prevButton.setOnClickListener(this);
          }
          ImageButton nextButton = (ImageButton) findViewById(R.id.next);
          if (nextButton != null) {
               nextButton.setOnClickListener(this);
          }
          ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
          if (shuffleButton != null) {
               shuffleButton.setOnClickListener(this);
          }
          ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
          if (repeatButton != null) {
               repeatButton.setOnClickListener(this);
          }

          // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
          // can skip a full relayout.
          recyclerView = (RecyclerView) findViewById(R.id.recycler);
          recyclerView.setHasFixedSize(true);
          layoutManager = new LinearLayoutManager(this);
          recyclerView.setLayoutManager(layoutManager);

          if (brandingId == -1) {
               brandingId = AppLabels.getAppNameId(this);
          }

          // True when the info dialog was open or an info fetch was running; in that case the
          // saved list is loaded with a max age of zero.
          boolean restoringTrackInfo;
          if (savedInstanceState != null) {
               restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
               trackInfoShowing = restoringTrackInfo;
               lastBadHtml = savedInstanceState.getString("LastBad7Html");
               // A saved fetch in progress also counts as restoring, so dialog 3 can be prepared
               // again with its track.
               trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
               if (trackInfoItem != null) {
                    restoringTrackInfo = true;
               }
               trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
               trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
               trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
               trackInfoYear = savedInstanceState.getString("TrackInfoYear");
               trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
               trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
               trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
               statusText = savedInstanceState.getString("StatusText");
               // A saved title is shown at once, before the service connects.
               if (statusText != null) {
                    setTrackTitle(statusText);
               }
               progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
               refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
               playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
          } else {
               restoringTrackInfo = false;
          }

          // The launch's track is read on a fresh start only, so a recreated page does not start
          // it again.
          Intent intent = getIntent();
          if (intent != null && savedInstanceState == null) {
               autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
               intent.getBooleanExtra("fromNotification", false);
          }
          pendingFirstPlay = false;

          // While the manager is not already loading or expanding, an expandable list is loaded
          // from the JSON file with a one-day limit, or zero when track info is being restored,
          // and a plain list is built at once from the resource arrays and shown. When the manager
          // is busy, this run waits for its broadcast. It only restores the flags on a fresh
          // start, and the animation when expanding.
          if (!Audio529109_PlaylistManager.isLoadingOrExpanding(this)) {
               playlistExpandable = Playlist.isExpandable(this, R.array.Audio529109_track_types, R.array.Audio529109_track_files);
               if (playlistExpandable) {
                    refreshAvailable = true;
                    loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
               } else {
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.name = "Audio529109/playlist_969479_455392_529109";
                    Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio529109_track_files,
                         R.array.Audio529109_track_titles,
                         R.array.Audio529109_track_descriptions,
                         R.array.Audio529109_track_types);
                    resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                    resourceExpander.shuffleMode = getShuffleMode();
                    resourceExpander.repeatMode = getRepeatMode();
                    resourceExpander.ownerClassName = getClass().getName();
                    playlist = resourceExpander.build();
                    refreshPlaylistView();
               }
          } else {
               if (savedInstanceState == null) {
                    // Both flags receive the same expandability result.
                    refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529109_track_types, R.array.Audio529109_track_files);
               }
               if (Audio529109_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
               }
          }

          // Hardware volume keys adjust the music stream on this screen.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);
          AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

          Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          if (defaultDisplay != null) {
               rotation = defaultDisplay.getRotation();
          }
          // -1 means no toolbar highlight yet; onToolbarSwatchReady applies the colors again once
          // one is known.
          applyThemeColors(-1);
     }

     /**
      * Inflates the menu, then pins or removes share and keeps or removes refresh. The refresh
      * item is captured here, so a deferred progress animation can start now.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.audio_list_options_menu, menu);

          if (shareMenuVisible) {
               MenuItem menuItem = menu.findItem(R.id.share);
               if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (menuItem != null) {
                         menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                         menuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
               }
          } else {
               menu.removeItem(R.id.share);
          }

          if (refreshAvailable) {
               refreshItem = menu.findItem(R.id.refresh);
               if (progressPending) {
                    startRefreshAnimation();
               }
          } else {
               refreshItem = null;
               menu.removeItem(R.id.refresh);
          }
          return super.onCreateOptionsMenu(inflater, menu, false);
     }

     @Override
     public void onDelayedAdLoad() {
          super.onDelayedAdLoad();
          AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
     }

     /**
      * Dialog 2 is filled from the trackInfo fields each time it is shown, and dialog 3 starts the
      * info fetch for trackInfoItem. Each info section (heading, separator and text) is shown only
      * when its text is non-empty.
      */
     @Override
     protected void onPrepareDialog(int id, Dialog dialog) {
          super.onPrepareDialog(id, dialog);
          if (id == 2) {
               if (trackInfoShowing && trackInfoView != null) {
                    TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                         String title = "";
                         if (trackInfoTitle != null) {
                              title = trackInfoTitle;
                         }
                         // An empty title shows the "no title" text instead.
                         if (title.length() <= 0) {
                              title = getString(R.string.track_has_no_title);
                         }
                         textview.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View subheading = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                         if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.VISIBLE);
                         }
                         if (artist != null) {
                              artist.setText(trackInfoArtist);
                              artist.setVisibility(View.VISIBLE);
                         }
                    } else {
                         if (heading != null) {
                              heading.setVisibility(View.GONE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.GONE);
                         }
                         if (artist != null) {
                              artist.setVisibility(View.GONE);
                         }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    subheading = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                         if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.VISIBLE);
                         }
                         if (album != null) {
                              album.setText(trackInfoAlbum);
                              album.setVisibility(View.VISIBLE);
                         }
                    } else {
                         if (heading != null) {
                              heading.setVisibility(View.GONE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.GONE);
                         }
                         if (album != null) {
                              album.setVisibility(View.GONE);
                         }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    subheading = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                         if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.VISIBLE);
                         }
                         if (year != null) {
                              year.setText(trackInfoYear);
                              year.setVisibility(View.VISIBLE);
                         }
                    } else {
                         if (heading != null) {
                              heading.setVisibility(View.GONE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.GONE);
                         }
                         if (year != null) {
                              year.setVisibility(View.GONE);
                         }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subheading = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                         if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.VISIBLE);
                         }
                         if (shoutcast != null) {
                              shoutcast.setText(trackInfoShoutcast);
                              shoutcast.setVisibility(View.VISIBLE);
                         }
                    } else {
                         if (heading != null) {
                              heading.setVisibility(View.GONE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.GONE);
                         }
                         if (shoutcast != null) {
                              shoutcast.setVisibility(View.GONE);
                         }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    subheading = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                         if (heading != null) {
                              heading.setVisibility(View.VISIBLE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.VISIBLE);
                         }
                         if (description != null) {
                              description.setText(trackInfoDescription);
                              description.setVisibility(View.VISIBLE);

                              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                              if (scrollView != null) {
                                   // The scroll is posted so it runs after the new text is laid
                                   // out; ScrollView clamps scrollTo to the content height, so
                                   // scrolling earlier could stop short.
                                   scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                             scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                   });
                              }
                         }
                    } else {
                         if (heading != null) {
                              heading.setVisibility(View.GONE);
                         }
                         if (subheading != null) {
                              subheading.setVisibility(View.GONE);
                         }
                         if (description != null) {
                              description.setVisibility(View.GONE);
                         }
                    }
               }
          } else if (id == 3) {
               // With no track to fetch, an error task is posted instead.
               if (trackInfoItem == null) {
                    if (handler != null) {
                         handler.post(new Audio529109ErrorTask(this));
                    }
               } else {
                    if (trackInfoItem.type.isLiveStream()) {
                         // A stream whose uri equals lastBadHtml is shown with empty info instead
                         // of being fetched again.
                         if (!isNewBadHtml(trackInfoItem.uri)) {
                              showTrackInfo(trackInfoItem, FileEntry.empty());
                         } else {
                              AudioItem track = trackInfoItem;
                              // Other streams are queried remotely. The loader is kept in
                              // infoLoader, so the dialog's cancel and onDestroy can stop it.
                              Audio529109TrackListener listener = new Audio529109TrackListener(this, track);
                              RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                              infoLoader = loader;
                              loader.execute(new String[]{track.uri});
                         }
                    } else {
                         AudioItem track = trackInfoItem;
                         Audio529109InfoListener listener = new Audio529109InfoListener(this, track);
                         // Bundled assets are read through a file descriptor; other files go to
                         // LocalInfoLoader by uri.
                         if (track.isAsset()) {
                              AssetInfoLoader loader = new AssetInfoLoader(listener);
                              infoLoader = loader;
                              try {
                                   String assetPath;
                                   String fileName = track.uri;
                                   // Asset paths are relative to the playlist folder when one is
                                   // set. For example, folder "music" and file "a.mp3" give
                                   // "music/a.mp3"; with no folder the path is just "a.mp3".
                                   // A restored dialog can come before the list has loaded.
                                   String folder = playlist != null ? playlist.folder : null;
                                   if (folder == null || "".equals(folder)) {
                                        assetPath = fileName;
                                   } else {
                                        assetPath = folder + "/" + fileName;
                                   }
                                   // openFd throws IOException for a missing asset, and also for
                                   // one stored compressed in the package.
                                   AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                   loader.execute(new AssetFileDescriptor[]{afd});
                              } catch (IOException e) {
                                   // On failure the fetch state is cleared and a reload task for
                                   // the track is posted.
                                   e.printStackTrace();
                                   infoLoader = null;
                                   trackInfoItem = null;
                                   if (handler != null) {
                                        handler.post(new Audio529109ReloadTask(this, track));
                                   }
                              }
                         } else {
                              LocalInfoLoader loader = new LocalInfoLoader(listener);
                              infoLoader = loader;
                              loader.execute(new String[]{track.uri});
                         }
                    }
               }
          }
     }

     /**
      * Creates the two dialogs once. Android reuses a created dialog, so content that changes per
      * showing goes in onPrepareDialog.
      */
     @Override
     protected Dialog onCreateDialog(int id) {
          ProgressDialog dialog = null;

          switch (id) {
               case 2:
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The info view is kept in trackInfoView, so onPrepareDialog and
                    // onSaveInstanceState can reach its children.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    return builder
                         .setTitle(R.string.track_info_dialog_title)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                  // Closing the dialog clears trackInfoShowing, so it is not
                                  // reopened after recreation.
                                  trackInfoShowing = false;
                             }
                         })
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                  trackInfoShowing = false;
                             }
                         })
                         .create();

               case 3:
                    dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the loader, clears the fetch and
                    // removes the dialog, so it is rebuilt next time. Without a loader, the cancel
                    // only closes it.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                              if (infoLoader != null) {
                                   infoLoader.cancel(true);
                                   infoLoader = null;
                                   trackInfoItem = null;
                                   removeDialog(3);
                              }
                         }
                    });
                    return dialog;

               default:
                    break;
          }
          return super.onCreateDialog(id);
     }

     /**
      * Binds the player service and registers the three local receivers, each guarded so a second
      * start adds nothing; onStop reverses every step. The final refresh shows idle controls until
      * the service connects.
      */
     @Override
     protected void onStart() {
          super.onStart();

          streamMode = PodcastPreferences.getPlayerType(this);

          if (!serviceBound && !serviceBinding) {
               serviceBinding = true;

               // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
               // the service when it is not running.
               Intent playIntent = new Intent(
                    "com.mivorio.dev455392.app969479.audio.action.START",
                    null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
               bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
          }

          if (audioReceiver == null) {
               IntentFilter filter;

               filter = new IntentFilter("com.mivorio.dev455392.app969479.broadcast.STATE_CHANGED");
               filter.addAction("com.mivorio.dev455392.app969479.broadcast.NOW_PLAYING_TEXT_CHANGED");
               filter.addAction("com.mivorio.dev455392.app969479.broadcast.POSITION_CHANGED");
               filter.addAction("com.mivorio.dev455392.app969479.broadcast.TRACK_CHANGED");
               filter.addAction("com.mivorio.dev455392.app969479.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               audioReceiver = new AudioServiceReceiver();
               if (audioReceiver != null) {
                    broadcastManager.registerReceiver(audioReceiver, filter);
               }
          }

          if (ringtoneReceiver == null) {
               IntentFilter filter;

               filter = new IntentFilter("com.mivorio.dev455392.app969479.SetRingtoneService.RINGTONE_SET");
               filter.addAction("com.mivorio.dev455392.app969479.SetRingtoneService.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               ringtoneReceiver = new SetRingtoneReceiver();
               if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
               }
          }

          if (playlistReceiver == null) {
               IntentFilter filter;

               filter = new IntentFilter("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_LOADED");
               filter.addAction("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               filter.addAction("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_SAVED");
               filter.addAction("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               filter.addAction("com.mivorio.dev455392.app969479.Audio529109.PlaylistManager.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               playlistReceiver = new PlaylistManagerReceiver();
               if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
               }
          }

          refreshPlayerUi();
     }

     /**
      * Acts for expandable lists only: a manager status of EXPANDED triggers a new expansion, and
      * SAVED reloads from the file with a one-day limit.
      */
     @Override
     protected void onRestart() {
          super.onRestart();
          if (playlistExpandable) {
               AdHelper.onActivityRestart();
               PlaylistStatus status = Audio529109_PlaylistManager.getStatus(this);
               if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    return;
               }
               if (status == PlaylistStatus.SAVED) {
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
          // Marks that the activity is kept for a configuration change; onPause resets it.
          configChanging = true;
          return super.onRetainCustomNonConfigurationInstance();
     }

     /**
      * Saves the info dialog and fetch state, the shown title and the playlist flags for onCreate
      * to restore. The scroll position is read from the live view only while the dialog shows;
      * otherwise no scroll is saved and onCreate uses 0.
      */
     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          if (trackInfoItem != null) {
               outState.putParcelable("GettingTrackInfo", trackInfoItem);
          }
          outState.putString("LastBad7Html", lastBadHtml);
          outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
          if (trackInfoShowing && trackInfoView != null) {
               View scrollView = trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
               }
          }
          outState.putString("TrackInfoTitle", trackInfoTitle);
          outState.putString("TrackInfoAlbum", trackInfoAlbum);
          outState.putString("TrackInfoArtist", trackInfoArtist);
          outState.putString("TrackInfoYear", trackInfoYear);
          outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
          outState.putString("TrackInfoDescription", trackInfoDescription);
          outState.putBoolean("StartProgressWhenActionReady", progressPending);
          outState.putBoolean("NeedRefreshAction", refreshAvailable);
          outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
          outState.putString("StatusText", statusText);
     }

     /**
      * Saves the list position and player state each time the activity leaves the foreground.
      */
     @Override
     protected void onPause() {
          super.onPause();

          savePlaybackState();

          configChanging = false;
     }

     /**
      * Undoes onStart. It saves an expandable list unless the manager is busy with it, cancels the
      * cache sync, and unbinds the player, also when a bind has not completed yet. It then
      * unregisters the receivers and drops the cached views.
      */
     @Override
     protected void onStop() {
          super.onStop();

          if (playlistExpandable && !Audio529109_PlaylistManager.isSavingOrExpanding(this)) {
               savePlaylist();
          }

          if (cacheSyncTask != null) {
               cacheSyncTask.cancel(true);
               cacheSyncTask = null;
          }

          if (serviceBound || serviceBinding) {
               unbindService(playerConnection);
               serviceBound = false;
               serviceBinding = false;
          }

          if (audioReceiver != null) {
               broadcastManager.unregisterReceiver(audioReceiver);
               audioReceiver = null;
          }

          if (ringtoneReceiver != null) {
               broadcastManager.unregisterReceiver(ringtoneReceiver);
               ringtoneReceiver = null;
          }

          if (playlistReceiver != null) {
               broadcastManager.unregisterReceiver(playlistReceiver);
               playlistReceiver = null;
          }

          titleView = null;
          seekBar = null;
          // This also clears progressPending, so no animation carries over to the next menu.
          stopRefreshAnimation();
     }

     /**
      * Cancels any running info fetch and drops the service reference before the base class tears
      * down.
      */
     @Override
     protected void onDestroy() {
          if (infoLoader != null) {
               infoLoader.cancel(true);
               infoLoader = null;
          }
          trackInfoItem = null;

          audioService = null;

          super.onDestroy();
     }

     /**
      * -1 means no color: the background is left alone, and applyThemeColors falls back to the
      * toolbar theme.
      */
     @Override
     protected void onToolbarSwatchReady(int backgroundColor, int highlightColor) {
          if (backgroundColor != -1) {
               controlsBackgroundColor = backgroundColor;
               LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
               if (controls != null) {
                    controls.setBackgroundColor(controlsBackgroundColor);
               }
          }
          applyThemeColors(highlightColor);
     }

     @Override
     public void onBackPressed() {
          super.onBackPressed();
     }

     @Override
     protected void onUserLeaveHint() {
     }

     /**
      * Routes the control buttons. Play hands our list to the service and plays its current index.
      * Previous and next go to the service while it plays this list; otherwise they only move our
      * current index and redraw the rows. Shuffle toggles between its two modes.
      */
     @Override
     public void onClick(View view) {
          if (view != null) {
               switch (view.getId()) {
                    case R.id.play:
                         if (audioService != null) {
                              audioService.setPlaylist(playlist);
                              audioService.startPosition = 0;

                              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                              // Without a list, index 0 is sent.
                              intent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                              intent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
                              startService(intent);
                              getEventName();
                              getActivityTitleForAnalytics();
                         }
                         break;

                    case R.id.pause:
                         if (audioService != null) {
                              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                         }
                         break;

                    case R.id.stop:
                         if (audioService != null) {
                              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                         }
                         break;

                    case R.id.prev:
                         if (isPlayingCurrentPlaylist()) {
                              startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                         } else {
                              if (playlist != null) {
                                   playlist.previous();

                                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                   }
                              } else {
                                   Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                              }
                         }
                         break;

                    case R.id.next:
                         if (isPlayingCurrentPlaylist()) {
                              startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                         } else {
                              if (playlist != null) {
                                   playlist.next(Playlist.TriggerType.MANUAL);

                                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                   }
                              } else {
                                   Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                              }
                         }
                         break;

                    case R.id.indicator_shuffle:
                         // getShuffleMode reads the preference, so the toggle follows the stored
                         // mode rather than the list object.
                         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                              setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                         } else {
                              setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                         }
                         break;

                    case R.id.indicator_repeat:
                         // Each press advances one step: OFF to ONE_TRACK, ONE_TRACK to
                         // ALL_TRACKS, and ALL_TRACKS back to OFF.
                         switch (getRepeatMode()) {
                              case OFF:
                                   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                   break;

                              case ONE_TRACK:
                                   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                   break;

                              case ALL_TRACKS:
                                   setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                   break;

                              default:
                                   break;
                         }
                         break;

                    default:
                         break;
               }
          }
     }

     /**
      * Context items carry the track index as item id and the action as group id. Groups 1 to 3
      * set a system sound, 4 shares, 6 opens track info, 14 and 15 play, 16 pauses, 17 stops, 18
      * rewinds, 11 downloads then plays, 12 queues a download, 13 cancels it and 19 deletes the
      * cached file. An id of -1 and unknown groups go to the base class.
      */
     @Override
     public boolean onContextItemSelected(MenuItem item) {
          int trackIndex = item.getItemId();
          if (trackIndex != -1) {
               int groupId = item.getGroupId();
               switch (groupId) {
                    case 1:
                         if (ringtoneAllowed) {
                              // The settings permission comes first where needed; its dialog leads
                              // on to the storage permission.
                              if (canWriteSettings()) {
                                   requestStoragePermission(1, trackIndex);
                              } else {
                                   requestWriteSettingsPermission(1, trackIndex);
                              }
                         }
                         return true;

                    case 2:
                         if (notificationAllowed) {
                              if (canWriteSettings()) {
                                   requestStoragePermission(2, trackIndex);
                              } else {
                                   requestWriteSettingsPermission(2, trackIndex);
                              }
                         }
                         return true;

                    case 3:
                         if (alarmAllowed) {
                              if (canWriteSettings()) {
                                   requestStoragePermission(3, trackIndex);
                              } else {
                                   requestWriteSettingsPermission(3, trackIndex);
                              }
                         }
                         return true;

                    case 6:
                         if (playlist != null) {
                              AudioItem track = playlist.getItem(trackIndex);
                              if (track != null) {
                                   track.type.isLiveStream();
                                   trackInfoItem = track;
                                   // Showing dialog 3 runs onPrepareDialog, which starts the fetch
                                   // for trackInfoItem.
                                   showDialog(3);
                              }
                         }
                         return true;

                    case 4:
                         if (shareAllowed) {
                              AudioItem audioTrack;
                              Intent shareIntent = null;
                              if (playlist != null) {
                                   // The describeTrack text is sent as plain text through
                                   // ACTION_SEND.
                                   if ((audioTrack = playlist.getItem(trackIndex)) != null) {
                                        String title = describeTrack(audioTrack);
                                        if (title.length() == 0) {
                                             title = AppLabels.getAppName(this, brandingId);
                                             title = getString(R.string.listening_to, title);
                                        }
                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                                   } else {
                                        Toast.makeText(this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG).show();
                                   }
                              } else {
                                   Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                              }
                              if (shareIntent != null) {
                                   startActivity(shareIntent);
                                   return true;
                              }
                         }
                         return true;

                    case 14:
                    case 15:
                         playTrack(trackIndex);
                         getEventName();
                         getActivityTitleForAnalytics();
                         return true;

                    case 16:
                    {
                         // Pause, and likewise stop below, act only when the index is the current
                         // track of the list the service plays.
                         boolean isCurrentTrack = false;
                         if (audioService != null && playlist != null) {
                              if (playlist.isSameSource(audioService.getPlaylist())) {
                                   if (playlist.isCurrentIndex(trackIndex)) {
                                        isCurrentTrack = true;
                                   }
                              }
                         }
                         if (isCurrentTrack) {
                              audioService.startPosition = 0;
                              audioService.setAutoResume(false);
                              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                              startService(pauseIntent);
                         }
                         return true;
                    }

                    case 17:
                    {
                         boolean isCurrentTrack = false;
                         if (audioService != null && playlist != null) {
                              if (playlist.isSameSource(audioService.getPlaylist())) {
                                   if (playlist.isCurrentIndex(trackIndex)) {
                                        isCurrentTrack = true;
                                   }
                              }
                         }
                         if (isCurrentTrack) {
                              audioService.startPosition = 0;
                              audioService.setAutoResume(false);
                              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                              startService(stopIntent);
                         }
                         return true;
                    }

                    case 18:
                    {
                         boolean modified = false;
                         if (audioService != null && playlist != null) {
                              boolean isCurrentTrack = false;

                              if (playlist.isSameSource(audioService.getPlaylist())) {
                                   if (playlist.isCurrentIndex(trackIndex)) {
                                        isCurrentTrack = true;
                                   }
                              }

                              // The current track is rewound in the player and its cached progress
                              // reset. Another track only has its cached progress reset, which
                              // needs the cache service.
                              if (isCurrentTrack) {
                                   audioService.startPosition = 0;
                                   audioService.setAutoResume(false);
                                   audioService.seekTo(0);
                                   if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                   }
                                   modified = true;
                              } else if (cacheService != null) {
                                   cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                   modified = true;
                              }
                              if (modified) {
                                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                   }
                              }
                         }
                         return true;
                    }

                    // Downloads a track and plays it when done. The play Intent is wrapped in a
                    // PendingIntent for the cache service to fire later, with a nested
                    // PendingIntent that reloads the playlist file. Each PendingIntent gets a
                    // fresh IdGenerator request code, since Android treats PendingIntents with
                    // equal Intents and request codes as one, and extras alone do not tell them
                    // apart.
                    case 11:
                         if (playlist != null) {
                              AudioItem audioTrack = playlist.getItem(trackIndex);
                              if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                   String url = audioTrack.uri;

                                   int requestId = IdGenerator.next();
                                   Playlist activePlaylist = playlist;
                                   String title = audioTrack.title;

                                   Intent playServiceIntent = new Intent("com.mivorio.dev455392.app969479.audio.action.PLAY", null, this, AudioService.class);
                                   playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.TRACK_INDEX", trackIndex);
                                   playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYER_TYPE", 0);
                                   if (activePlaylist != null) {
                                        playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_ID", activePlaylist.id);
                                   }
                                   playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_MANAGER_PREFIX", Audio529109_PlaylistManager.getKeyPrefix());
                                   if (title != null && !title.isEmpty()) {
                                        playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.TITLE", title);
                                   }

                                   Intent loadServiceIntent = Audio529109_PlaylistManager.newLoadIntent(this, "Audio529109_playlist.json");
                                   playServiceIntent.putExtra("com.mivorio.dev455392.app969479.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));

                                   PendingIntent playIntent = PendingIntent.getService(this, requestId, playServiceIntent, 0);
                                   if (playIntent != null) {
                                        // With the cache service bound, the download starts
                                        // directly; otherwise a DOWNLOAD Intent carries the uri
                                        // and the play PendingIntent.
                                        if (cacheService != null) {
                                             cacheService.download(url, false, true, playIntent);
                                        } else {
                                             Intent intent = new Intent(
                                                  "com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD",
                                                  null, getApplicationContext(), AudioCacheService.class);
                                             intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", url);
                                             intent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", true);
                                             intent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY_INTENT", playIntent);
                                             startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                   }
                                   Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                   return true;
                              }
                         }
                         return true;

                    // Queues the download without auto-play, through the bound cache service or a
                    // DOWNLOAD Intent.
                    case 12:
                         if (playlist != null) {
                              AudioItem audioTrack = playlist.getItem(trackIndex);
                              if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                   String url = audioTrack.uri;

                                   if (cacheService != null) {
                                        cacheService.enqueueDownload(url);
                                   } else {
                                        Intent intent = new Intent(
                                             "com.mivorio.dev455392.app969479.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", url);
                                        intent.putExtra("com.mivorio.dev455392.app969479.extra.AUTOPLAY", false);
                                        startService(intent);
                                   }
                              }
                         }
                         return true;

                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                         if (playlist != null && cacheService != null) {
                              AudioItem audioTrack = playlist.getItem(trackIndex);
                              if (audioTrack != null) {
                                   cacheService.cancelDownload(audioTrack.uri);
                              }
                         }
                         return true;

                    // Deletes the cached file, directly through the cache service or through a
                    // DELETE Intent.
                    case 19:
                         if (playlist != null) {
                              AudioItem audioTrack = playlist.getItem(trackIndex);
                              if (audioTrack != null) {
                                   String url = audioTrack.uri;
                                   if (cacheService != null) {
                                        cacheService.deleteCached(url);
                                   } else {
                                        Intent intent = new Intent(
                                             "com.mivorio.dev455392.app969479.AudioCache.action.DELETE",
                                             null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev455392.app969479.extra.FROM_URI", url);
                                        startService(intent);
                                   }
                              }
                         }
                         return true;

                    default:
                         break;
               }
          }
          return super.onContextItemSelected(item);
     }

     /**
      * Handles the toolbar items. Anything not handled here, including the shuffle items, is also
      * passed to the base class.
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          boolean handled;
          Playlist.RepeatMode repeatMode = null;
          switch (item.getItemId()) {
               case R.id.share:
               {
                    String sharedText = "";

                    // A prepared player shares its now-playing text, unless it is the "no track"
                    // placeholder, plus the uri for web links. Otherwise our current track is
                    // described, and with neither the app name is used in the listening_to format.
                    if (audioService != null && audioService.isPrepared()) {
                         String title = audioService.getNowPlayingText();

                         if (title != null && title.length() > 0
                              && !title.equals(getString(R.string.no_track))) {
                              sharedText = getString(R.string.listening_to, title);
                         }

                         AudioItem track = audioService.getCurrentItem();
                         if (track != null && track.isWebLink()) {
                              if (sharedText.length() > 0) {
                                   sharedText = sharedText + " ";
                              }
                              sharedText = sharedText + track.uri;
                         }
                    } else if (playlist != null) {
                         int position = playlist.getCurrentIndex();
                         if (position != -1) {
                              String title = describeTrack(playlist.getCurrentItem());
                              sharedText = title;
                         }
                    }

                    if (sharedText.length() == 0) {
                         sharedText = AppLabels.getAppName(this, brandingId);
                         sharedText = getString(R.string.listening_to, sharedText);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    startActivity(shareIntent);

                    handled = true;
                    break;
               }

               case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

               // The repeat cases fall through, and each sets repeatMode only if it is still null.
               // repeat_mode_single enters at its label and sets ONE_TRACK, and the following case
               // keeps it.
               case R.id.repeat_mode_off:
                    repeatMode = Playlist.RepeatMode.OFF;
               case R.id.repeat_mode_single:
                    if (repeatMode == null) {
                         repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
               case R.id.repeat_mode_all:
                    if (repeatMode == null) {
                         repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    // Without a list, the choice is ignored and reported as unhandled.
                    if (playlist != null) {
                         setRepeatMode(repeatMode, null);
                         handled = true;
                    } else {
                         handled = false;
                    }
                    break;

               case R.id.shuffle_mode_off:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    // Shuffle items report false, so the base class also sees them.
                    handled = false;
                    break;

               case R.id.shuffle_mode_on:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;

               case R.id.stop:
                    if (audioService != null) {
                         Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                         startService(stopIntent);
                    }
                    handled = true;
                    break;

               case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

               default:
                    handled = false;
                    break;
          }

          if (handled == false) {
               if (super.onOptionsItemSelected(item)) {
                    handled = true;
               }
          }

          return handled;
     }

     /**
      * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
      * shown.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
          if (shuffleMenuItem != null) {
               SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
               if (shuffleSubmenu != null) {
                    MenuItem item = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }

          MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
          if (repeatMenuItem != null) {
               SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
               if (repeatSubmenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    int menuItemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                         case ONE_TRACK:
                              menuItemId = R.id.repeat_mode_single;
                              break;

                         case ALL_TRACKS:
                              menuItemId = R.id.repeat_mode_all;
                              break;

                         default:
                              break;
                    }

                    MenuItem item = repeatSubmenu.findItem(menuItemId);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }

          return super.onPrepareOptionsMenu(menu);
     }

     /**
      * Negative indexes are ignored.
      */
     @Override
     public void onTrackClick(int trackIndex) {
          if (trackIndex < 0) {
               return;
          }
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
     }

     /**
      * Builds the long-press menu for a valid index. The group ids are the ones
      * onContextItemSelected maps to actions, and the track index is the item id. The ringtone
      * item needs telephony as well as its flag.
      */
     @Override
     public void onCreateTrackMenu(ContextMenu menu, int id) {
          if (playlist != null && playlist.isValidIndex(id)) {
               AudioItem item = playlist.getItem(id);
               if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
               } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
               }

               if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
               }
               if (notificationAllowed) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
               }
               if (alarmAllowed) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
               }
               if (shareAllowed) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
               }
          }
     }


     // For the track info helper classes of Audio529109 and Audio529087
     void endTrackInfoRequest() { infoLoader = null; trackInfoItem = null; }
     /**
      * Resets the stored scroll, so the next info dialog opens at the top.
      */
     void refreshTrackInfoDialog() { trackInfoScrollY = 0; }
     void prepareTrackInfoDialog() { }
}
