/*
 * Runs FileDownloader's onHandleIntent synchronously against a local TestServer and checks the
 * file it writes and its broadcast sequence. setUp serves 5000 bytes of audio and an HTML-typed
 * response on an .mp3 path, and records the downloading, progress, done and error broadcasts. The
 * download helper passes the source URL, the target path and text/html as a refused type, then
 * idles so broadcasts arrive. tearDown closes the server after each test.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.actions;
import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * 5000 zero bytes: only the length and an exact byte-for-byte copy are checked.
	 */
	private static final byte[] AUDIO = new byte[5000];
	private TestServer server;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		server = new TestServer().serve("/track.mp3", "audio/mpeg", AUDIO)
				.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes());
		received = TestHost.record(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void download(String path, File to) {
		Intent intent = new Intent(app(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
				.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
		// onHandleIntent is called directly on the test thread, so the whole download finishes
		// before the helper returns.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		TestHost.idle();
	}

	@Test
	public void downloadWritesTheFileAndReportsEachStep() throws Exception {
		File to = new File(app().getFilesDir(), "track.mp3");
		download("/track.mp3", to);
		assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED), actions(received));
		// The progress broadcast reports the full 5000-byte total.
		assertEquals(5000L, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(to.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void missingUrlOrUnacceptableTypeEndsInError() {
		File dir = app().getFilesDir();
		// An unserved path fails with a 404 in the message. The HTML response is refused by its
		// content type, and no file is left behind.
		download("/none.mp3", new File(dir, "none.mp3"));
		download("/page.mp3", new File(dir, "page.mp3"));
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR,
				FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), actions(received));
		assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertFalse(new File(dir, "page.mp3").exists());
	}

	@Test
	public void aCancelWithoutExtrasIsReportedOnceAsCancelled() {
		// A cancel with no extras goes through onStartCommand and is then handled again by
		// onHandleIntent; across both steps exactly one CANCELLED and no ERROR must be sent.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app(), FileDownloader.class);
		FileDownloader service = Robolectric.buildService(FileDownloader.class, cancel).create().get();
		List<Intent> reports = TestHost.record(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
		service.onStartCommand(cancel, 0, 1);
		// As the worker does with each queued intent, here at once
		service.onHandleIntent(cancel);
		TestHost.idle();
		assertEquals(Collections.singletonList(FileDownloader.BROADCAST_CANCELLED), actions(reports));
	}
}
