/*
 * Common jobs run for every audio page subclass: the track list and taps, the player bar, shuffle
 * and repeat, track info and stream status, setting a sound, sharing, saving and refreshing the
 * list, and an auto-play launch. Each test opens the page with open and acts through
 * AudioPageHost's helpers. It then checks the bound AudioService, the page's views, toasts,
 * started intents or dialogs. In each page's data, row 1 is "Second tone" and row 2 is a live
 * stream at localhost:8765.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;


/**
 * The jobs of an audio page, each started as the launcher starts the page. Each page's test class
 * names the page.
 */
public abstract class AudioPageTest extends AudioPageHost {
	AudioPageTest(Class<? extends Activity> type, String arrays) {
		super(type, arrays);
	}

	@Test
	public void theListShowsThePagesTracksAndATapPlaysOne() throws Exception {
		open(null);
		RecyclerView list = list();
		// Five rows: the page's three own tracks plus the two entries of the served .m3u.
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("First tone", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText().toString());
		tap(1);
		assertTrue(audio.isPlaying());
		assertEquals("Second tone", audio.getNowPlayingText());
		assertEquals("Second tone", text(R.id.track_title));
		// The playing row is marked activated.
		assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
	}

	@Test
	public void thePlayerBarPlaysPausesMovesSeeksAndStops() throws Exception {
		open(null);
		tap(0);
		// The faked 125000 ms duration shown as m:ss.
		assertEquals("2:05", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Second tone", audio.getNowPlayingText());
		click(R.id.prev);
		assertEquals("First tone", audio.getNowPlayingText());

		SeekBar seekBar = view(R.id.seekbar);
		// Calls the listener directly as a user drag to 65000 ms; once idle has run, the position
		// may differ by under a second.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		TestHost.idle();
		assertTrue(Math.abs(audio.getCurrentPosition() - 65000) < 1000);
		// 65000 ms formats as 1:05.
		assertEquals("1:05", text(R.id.time_current));

		option(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatSwitchAndLastAcrossARestart() throws Exception {
		open(null);
		tap(0);
		click(R.id.indicator_shuffle);
		assertEquals(app().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(app().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The repeat indicator now shows repeat-one, told apart by the drawable resource it was
		// built from.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		option(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		// A full teardown and a fresh open; the repeat mode must come back from the saved
		// playlist.
		controller.pause().stop().destroy();
		open(null);
		// The repeat-all icon shows the restored mode.
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		// From repeat-all, a tap on the indicator turns repeat off.
		assertEquals(app().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
		// Registered under "asset", the source every asset maps to in setUpHost, so the first
		// track reports this artist.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		open(null);
		context(6, 0);
		assertEquals("First tone", dialogText(R.id.title_text));
		assertEquals("Tone Maker", dialogText(R.id.artist_text));
		// There is no album tag, so the album heading hides.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
		closeTrackInfo();

		// Row 2 is the live stream; its info adds the status page's title after a blank line, plus
		// the bitrate.
		context(6, 2);
		assertEquals("Live radio\n\nSong A - Band B", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains(app().getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aStreamWhoseStatusFailsShowsNoStatusAndIsNotAskedAgain() throws Exception {
		// A reply that is not a status line makes the stream's status count as failed.
		statusReply = "<html>not a status line</html>";
		open(null);
		context(6, 2);
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		closeTrackInfo();
		context(6, 2);
		// Opening the dialog again must not send a second status request.
		assertEquals(1, statusRequests.get());
		assertEquals("Live radio", dialogText(R.id.title_text));
	}

	@Test
	public void setAsSoundAsksForSettingsThenStorageThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		open(null);
		// Write-settings starts denied, so setting a sound must first send the user to the system
		// screen.
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 sets the ringtone; the positive button of its dialog starts the settings
		// request.
		context(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings();
		// Returning from settings with the mode allowed makes the page ask for storage next.
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(page).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant result is delivered by hand with request code 1.
		page.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
		assertEquals(app().getString(R.string.ringtone_set, app().getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

		// With both steps granted, a live stream is refused
		context(3, 2);
		assertEquals(app().getString(R.string.unable_to_set_live_stream, app().getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackOrWhatIsPlaying() throws Exception {
		open(null);
		// Group 4 shares a row's track; for the live stream, the shared text holds its url.
		context(4, 2);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8765/live"));
		tap(1);
		// Sharing from the options menu names what is playing.
		option(R.id.share);
		assertEquals(app().getString(R.string.listening_to, "Second tone"), shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theListIsSavedOnStopLoadedOnStartAndRefreshedOnDemand() throws Exception {
		open(null);
		String file = name + "_playlist.json";
		assertTrue(app().getFileStreamPath(file).exists());
		// Stopping the page writes the list file; its time is kept to compare after the refresh.
		controller.pause().stop();
		settle();
		long saved = app().getFileStreamPath(file).lastModified();
		// With the server closed, only the saved file is left as a source.
		server.close();
		// Without the server a fresh start still shows the saved list
		controller.destroy();
		open(null);
		assertEquals(5, list().getAdapter().getItemCount());

		// The new server lists one entry, so the refresh must reload and give 3 own tracks + 1 = 4
		// rows, then save again.
		server = new TestServer(8765).serve("/" + name + ".m3u", "audio/x-mpegurl", "http://localhost:8765/three\n".getBytes());
		option(R.id.refresh);
		assertEquals(4, list().getAdapter().getItemCount());
		// Equal times pass, since the new write may fall in the same clock tick.
		assertTrue(app().getFileStreamPath(file).lastModified() >= saved);
	}

	@Test
	public void autoPlayTrackStartsThatTrackAndRotationKeepsTrackInfo() throws Exception {
		// AutoPlayTrack 1 starts the second track as soon as the page opens.
		open(new Intent(app(), type).putExtra("AutoPlayTrack", 1));
		assertTrue(audio.isPlaying());
		assertEquals("Second tone", audio.getNowPlayingText());

		// The launch's track is not started again by a rotation after the user stopped it
		option(R.id.stop);
		// Registered now so that row 1's info dialog shows this album.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		context(6, 1);
		// Dialog 2, the track info, was showing, so it is shown again on the recreated page.
		rotate(2);
		assertTrue(audio.isStopped());
		assertEquals("Tones", dialogText(R.id.album_text));
		assertFalse(dialogText(R.id.title_text).isEmpty());

		// A rotation while the info is still being read, before the new page has its list
		closeTrackInfo();
		// Selected without settle, so the info lookup is still pending when the page is recreated.
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(6);
		page.onContextItemSelected(item);
		// Dialog 3 is shown on the recreated page, which must still get the second track's title
		// once the lookup ends.
		rotate(3);
		assertEquals("Second tone", dialogText(R.id.title_text));
	}
}
