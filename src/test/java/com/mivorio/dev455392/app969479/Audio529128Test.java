/*
 * Runs the common audio page jobs against Audio529128 and checks track info for two saved file
 * tracks. One is a local file whose year tag is faked through Robolectric's metadata retriever;
 * the other is an asset that cannot be opened.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio529128Test extends AudioPageTest {
	public Audio529128Test() {
		super(Audio529128.class, "Audio529128");
	}

	@Test
	public void trackInfoOfALocalFileOrOfAnAssetThatCannotBeOpened() throws Exception {
		String local = new File(app().getFilesDir(), "song.wav").getAbsolutePath();
		// The year is registered under the absolute path, which is the key the retriever sees for
		// a local file track.
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Playlist saved = new Playlist.PlaylistExpander(P + "Audio529128", "Audio529128/playlist")
				.expand(new String[] {local, "gone.wav"}, new String[] {"Song", "Gone"}, new String[] {"", "A removed track"},
						new String[] {"file", "file"}).build();
		new Playlist.PlaylistStore(saved).save(app(), "Audio529128_playlist.json");
		open(null);
		context(6, 0);
		assertEquals("Song", dialogText(R.id.title_text));
		assertEquals("1999", dialogText(R.id.year_text));
		// Closing removes the managed dialog, so the next request builds it again for the second
		// track.
		closeTrackInfo();

		context(6, 1);
		assertEquals("Gone", dialogText(R.id.title_text));
		assertEquals("A removed track", dialogText(R.id.description_text));
		// The year heading hides when a track has no year.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
	}
}
