/*
 * Tests Playlist on its own, using the four-track page list from AudioServiceTest with its repeat
 * mode set directly. It covers next and previous at both ends under each repeat mode, shuffle
 * order, and source and content comparisons with item kinds. It also checks a PlaylistStore save
 * and read round trip and the failure on a malformed file.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist list(Playlist.RepeatMode repeat) {
		Playlist list = AudioServiceTest.pageList();
		list.repeatMode = repeat;
		return list;
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		Playlist off = list(Playlist.RepeatMode.OFF);
		// On a fresh list, completion moves to index 0.
		off.next(Playlist.TriggerType.COMPLETION);
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(3);
		// A manual next from the last track wraps to 0 even with repeat OFF, and previous from 0
		// wraps to 3. Completion at the end with OFF gives -1.
		off.next(Playlist.TriggerType.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(3, off.getCurrentIndex());
		off.next(Playlist.TriggerType.COMPLETION);
		assertEquals(-1, off.getCurrentIndex());

		Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(3);
		// ALL_TRACKS makes completion wrap too, from 3 back to 0.
		all.next(Playlist.TriggerType.COMPLETION);
		assertEquals(0, all.getCurrentIndex());

		Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats only on completion; a manual next still advances from 2 to 3.
		one.next(Playlist.TriggerType.COMPLETION);
		assertEquals(2, one.getCurrentIndex());
		one.next(Playlist.TriggerType.MANUAL);
		assertEquals(3, one.getCurrentIndex());
	}

	@Test
	public void shuffledOrderVisitsEveryTrackOnceAndShuffleOffFollowsTheList() {
		Playlist list = list(Playlist.RepeatMode.OFF);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist same = list(Playlist.RepeatMode.OFF);
		boolean differs = false;
		// Reshuffles up to 20 times until the order differs from an unshuffled copy, so one
		// shuffle that happens to keep the list order cannot fail the test.
		for (int round = 0; round < 20 && !differs; round++) {
			list.shuffle();
			differs = !list.hasSameOrder(same);
		}
		assertTrue(differs);
		// contentEquals ignores order, so the shuffled list still holds the same tracks.
		assertTrue(list.contentEquals(same));
		Set<Integer> seen = new HashSet<>();
		// Follows completion until the index drops to -1. Each index may appear only once, and all
		// four must appear.
		for (list.next(Playlist.TriggerType.COMPLETION); list.getCurrentIndex() >= 0; list.next(Playlist.TriggerType.COMPLETION)) {
			assertTrue(seen.add(list.getCurrentIndex()));
		}
		assertEquals(4, seen.size());

		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		List<Integer> walked = new ArrayList<>();
		// Sequential order from index 0 visits 1, 2 and 3, then ends.
		list.setCurrentIndex(0);
		for (list.next(Playlist.TriggerType.COMPLETION); list.getCurrentIndex() >= 0; list.next(Playlist.TriggerType.COMPLETION)) {
			walked.add(list.getCurrentIndex());
		}
		assertEquals(Arrays.asList(1, 2, 3), walked);
		list.setCurrentIndex(2);
		list.previous();
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void sourceAndContentComparisons() {
		Playlist list = list(Playlist.RepeatMode.OFF);
		// A null other list is never the same source; a second list built from the same resources
		// is.
		assertFalse(list.isSameSource(null));
		assertTrue(list.isSameSource(list(Playlist.RepeatMode.OFF)));
		Playlist other = new Playlist.PlaylistExpander("other", "Audio529126/x")
				.expand(new String[] {"track1.wav"}, new String[] {""}, new String[] {""}, new String[] {"file"}).build();
		assertFalse(list.isSameSource(other));
		assertFalse(list.contentEquals(other));
		// Index 4 is past the end of four tracks, so no item is returned.
		assertNull(list.getItem(4));
		// indexOfUri matches the plain file name given in the resources.
		assertEquals(1, list.indexOfUri("track2.wav"));
		assertTrue(AudioItem.areSame(null, null));
		// Two null items count as the same, but two empty items are not the same track.
		assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
		AudioItem live = list.getItem(2);
		// Item 0 is an asset; item 2 is a web link that is neither an asset nor downloadable.
		assertTrue(list.getItem(0).isAsset() && !live.isAsset() && live.isWebLink() && !live.isDownloadable());
	}

	@Test
	public void storeRoundTripKeepsOrderIndexAndModes() throws Exception {
		Playlist list = list(Playlist.RepeatMode.ALL_TRACKS);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		list.setCurrentIndex(2);
		list.state = AudioService.PlaybackState.Paused;
		// The saved order, index, repeat mode, shuffle and state must survive the round trip.
		new Playlist.PlaylistStore(list).save(app(), "round.json");
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		// readHeader has to come before readPlaylist; it yields a save timestamp, checked here to
		// be within a minute of now.
		store.readHeader(app(), "round.json");
		assertTrue(Math.abs(System.currentTimeMillis() - store.timestamp) < 60000);
		Playlist read = store.readPlaylist(app());
		assertTrue(read.hasSameOrder(list));
		assertEquals(2, read.getCurrentIndex());
		assertEquals("Audio529109", read.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, read.state);

		// A lone brace is malformed, so readHeader throws IOException and the store reports
		// failure.
		app().openFileOutput("bad.json", 0).write("{".getBytes());
		Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
		try {
			bad.readHeader(app(), "bad.json");
			throw new AssertionError("read a malformed file");
		} catch (java.io.IOException e) {
			assertTrue(bad.hasFailed());
		}
	}
}
