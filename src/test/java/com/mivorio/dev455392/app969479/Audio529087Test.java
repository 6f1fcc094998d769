/*
 * Starts Audio529087 from HomeActivity's first list entry. It then checks that playing a track
 * ties the playlist id and the notification's tap target to Audio529087, not to Audio529109, whose
 * page data it shares.
 */
package com.mivorio.dev455392.app969479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio529087 runs the Audio529109 screen under its own name. */
@RunWith(RobolectricTestRunner.class)
public class Audio529087Test extends AudioPageHost {
	public Audio529087Test() {
		// The second argument names the page data, so the served .m3u and the list file are
		// Audio529109's.
		super(Audio529087.class, "Audio529109");
	}

	@Test
	public void opensFromTheLauncherAndPlaysATrack() throws Exception {
		// Audio529109 saved the shared list file last; the loaded list becomes this page's
		new Playlist.PlaylistStore(AudioServiceTest.pageList()).save(TestHost.app(), "Audio529109_playlist.json");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home.getListView()).performItemClick(0);
		// The intent the launcher started is replayed as the page's own start intent.
		open(shadowOf(home).getNextStartedActivity());
		assertEquals(Audio529087.class, page.getClass());
		tap(0);
		assertTrue(audio.isPlaying());
		assertEquals(P + "Audio529087", audio.getPlaylist().id);
		// The foreground notification's tap must reopen this page, not Audio529109.
		PendingIntent open = shadowOf(audio).getLastForegroundNotification().contentIntent;
		assertEquals(P + "Audio529087", shadowOf(open).getSavedIntent().getComponent().getClassName());
	}
}
