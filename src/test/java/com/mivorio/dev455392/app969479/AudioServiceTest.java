/*
 * Drives AudioService directly through onStartCommand with action intents, then checks its
 * playback state, now-playing text, duration, foreground notification and the broadcasts it sends.
 * Before each test, setUp resets TestHost, makes every media source report 1000 ms with no
 * preparation delay, builds a fresh service and starts recording state, text and error broadcasts.
 * The send helper delivers one action and idles the main looper, so the broadcasts have arrived
 * before any assertion reads them. The states and error helpers then read those recorded
 * broadcasts back in order.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static com.mivorio.dev455392.app969479.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Common prefix of every action, extra and broadcast name the service uses; each test builds
	 * full names by appending to it.
	 */
	private static final String P = "com.mivorio.dev455392.app969479.";
	private AudioService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		// MediaInfo takes (duration, preparationDelay), so every track is 1000 ms long and
		// prepares at once; later tests rely on this and advance the looper by 1100 ms to pass the
		// end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Recording starts after the service is created, so the list holds only broadcasts caused
		// by the commands the tests send.
		broadcasts = TestHost.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
	}

	/**
	 * Builds the four-track playlist from the page's resource arrays; its first two titles are
	 * "First tone" and "Second tone". It is package-visible and static because PlaylistTest builds
	 * its lists from it.
	 */
	static Playlist pageList() {
		return new Playlist.PlaylistExpander(P + "Audio529109", "Audio529109/playlist_969479_455392_529109")
				.fromResources(app(), R.array.Audio529109_track_files, R.array.Audio529109_track_titles,
						R.array.Audio529109_track_descriptions, R.array.Audio529109_track_types).build();
	}

	private void send(String action, int index) {
		// Every command reuses flags 0 and start id 1; the index rides in the TRACK_INDEX extra
		// even for PAUSE and STOP, which the assertions treat as ignoring it.
		service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle();
	}

	/**
	 * Only STATE_CHANGED broadcasts carry the STATE extra, so text and error broadcasts are
	 * skipped and the list is the pure sequence of states.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.hasExtra(P + "extra.STATE")) states.add(intent.getStringExtra(P + "extra.STATE"));
		}
		return states;
	}

	/**
	 * Returns the message of the first ERROR broadcast recorded, or null when none was sent.
	 */
	private String error() {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "broadcast.ERROR")) return intent.getStringExtra(P + "extra.ERROR_MESSAGE");
		}
		return null;
	}

	@Test
	public void playPauseResumeStop() {
		Playlist list = pageList();
		service.setPlaylist(list);
		send("PLAY", 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("First tone", service.getNowPlayingText());
		// Index 1 is the broadcast right after the first "Preparing" state change, which is the
		// now-playing text.
		assertEquals("First tone", broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(1000, service.getDuration());
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		send("PAUSE", 0);
		send("PLAY", 0);
		// Another row tapped while paused: the page moves the index first; that row starts
		send("PAUSE", 0);
		// Because the index moves before PLAY, the service prepares the new row instead of
		// resuming; that is the second "Preparing" in the expected states below.
		list.setCurrentIndex(1);
		send("PLAY", 1);
		assertEquals("Second tone", service.getNowPlayingText());
		send("STOP", 0);
		// Trace: play 0, pause, resume, pause, play row 1 (prepare again), stop, which gives eight
		// states in all.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states());
		// After STOP the position reads -1, and the foreground notification is also removed.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextPreviousAndCompletionFollowTheModes() {
		Playlist list = pageList();
		service.setPlaylist(list);
		send("PLAY", 0);
		// PREVIOUS from index 0 wraps to 3, the last of four tracks, and NEXT from 3 wraps back to
		// 0; both are manual moves, so they wrap even though no repeat mode has been set.
		send("PREVIOUS", 0);
		assertEquals(3, list.getCurrentIndex());
		send("NEXT", 0);
		assertEquals(0, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 1100 ms passes the 1000 ms track end. With ONE_TRACK, completion keeps index 0 and plays
		// it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the same completion instead moves on to index 1 and its title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, list.getCurrentIndex());
		assertEquals("Second tone", service.getNowPlayingText());

		// Starting the last track and letting it finish with repeat OFF runs off the end, so the
		// service stops and the index becomes -1.
		send("PLAY", 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void playOfAListNotHeldLoadsItFirst() throws Exception {
		// Saves the page list under the file name the manager's load intent reads, so a real load
		// can succeed.
		new Playlist.PlaylistStore(pageList()).save(app(), "Audio529109_playlist.json");
		// This test never calls setPlaylist, so the PLAY below names a playlist id the service
		// does not hold. The service therefore sends this PendingIntent to load it and holds the
		// PLAY until the load finishes.
		PendingIntent load = PendingIntent.getService(app(), 1,
				Audio529109_PlaylistManager.newLoadIntent(app(), "Audio529109_playlist.json"), 0);
		Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", P + "Audio529109").putExtra(P + "extra.TITLE", "Second tone")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load);
		// STOP drops the waiting PLAY: the load that follows plays nothing
		service.onStartCommand(play, 0, 1);
		// The STOP arrives before the started manager runs, so when the load completes there is no
		// waiting PLAY and the service keeps no playlist.
		send("STOP", 0);
		// Runs the services started so far, including the manager load triggered by the PLAY.
		TestHost.runStartedServices();
		idle();
		assertTrue(service.isStopped());
		assertNull(service.getPlaylist());

		// The same PLAY sent again leaves the service stopped until the load actually runs.
		service.onStartCommand(play, 0, 1);
		assertTrue(service.isStopped());
		TestHost.runStartedServices();
		idle();
		// Once the load finishes, the service takes the loaded list with the requested id and
		// starts index 1.
		assertEquals(P + "Audio529109", service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("Second tone", service.getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotOpenReportsAnError() {
		// With no playlist set at all, PLAY reports the no-playlist error.
		send("PLAY", 0);
		assertEquals(app().getString(R.string.error_no_playlist), error());

		broadcasts.clear();
		// A one-track playlist whose file does not exist, so opening it fails.
		service.setPlaylist(new Playlist.PlaylistExpander(P + "Audio529109", "Audio529109/list")
				.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"file"}).build());
		send("PLAY", 0);
		// The failure leaves the service stopped and formats the track title into the error text.
		assertTrue(service.isStopped());
		assertEquals(app().getString(R.string.unable_to_play, "Missing"), error());
		// The error comes after the stop, so the page's title shows it
		assertEquals(Arrays.asList(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR"),
				TestHost.actions(broadcasts.subList(broadcasts.size() - 2, broadcasts.size())));
	}
}
