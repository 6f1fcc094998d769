/*
 * Runs the common audio page jobs against Audio529126 and adds a case where a saved track names an
 * asset that cannot be opened.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio529126Test extends AudioPageTest {
	public Audio529126Test() {
		super(Audio529126.class, "Audio529126");
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
		// The page starts from this saved list: one "file" track, gone.wav, which has no tags to
		// read.
		Playlist saved = new Playlist.PlaylistExpander(P + "Audio529126", "Audio529126/playlist")
				.expand(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"A removed track"}, new String[] {"file"}).build();
		new Playlist.PlaylistStore(saved).save(app(), "Audio529126_playlist.json");
		open(null);
		// Group 6 opens track info for row 0; with no tags, only the title and the description
		// show, and the artist heading is hidden.
		context(6, 0);
		assertEquals("Gone", dialogText(R.id.title_text));
		assertEquals("A removed track", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_heading).getVisibility());
	}
}
