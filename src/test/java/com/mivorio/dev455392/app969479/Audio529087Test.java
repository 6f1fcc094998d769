package com.mivorio.dev455392.app969479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio529087 runs the Audio529109 screen under its own name. */
@RunWith(RobolectricTestRunner.class)
public class Audio529087Test extends AudioPageHost {
	public Audio529087Test() {
		super(Audio529087.class, "Audio529109");
	}

	@Test
	public void opensFromTheLauncherAndPlaysATrack() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home.getListView()).performItemClick(0);
		open(shadowOf(home).getNextStartedActivity());
		assertEquals(Audio529087.class, page.getClass());
		tap(0);
		assertTrue(audio.isPlaying());
		assertEquals(P + "Audio529087", audio.getPlaylist().id);
	}
}
