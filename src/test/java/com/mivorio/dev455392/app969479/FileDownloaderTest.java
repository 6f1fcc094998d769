package com.mivorio.dev455392.app969479;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final byte[] AUDIO = new byte[5000];
	private HttpServer server;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void download(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + path)
				.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(java.util.Collections.singletonList("text/html")));
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void downloadWritesTheFileAndReportsEachStep() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
		download("/track.mp3", to);
		assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
		assertEquals(java.util.Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED), actions());
		assertEquals(5000L, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(to.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void missingUrlOrUnacceptableTypeEndsInError() {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		download("/none.mp3", new File(dir, "none.mp3"));
		download("/page.mp3", new File(dir, "page.mp3"));
		assertEquals(java.util.Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR,
				FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), actions());
		assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertFalse(new File(dir, "page.mp3").exists());
	}
}
