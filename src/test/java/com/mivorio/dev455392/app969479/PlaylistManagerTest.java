/*
 * Runs the same save, load, expand and cancel checks against each of the four playlist manager
 * IntentServices. Each parameter row gives the page name, the manager class and the resource-array
 * prefix; the Audio529087 row uses Audio529109's arrays. Each manager keeps its playlist and
 * status in static members, which the tests reach by reflection under whichever of two method
 * names the class declares. The handle helper builds the service, calls the protected
 * onHandleIntent on the calling thread and idles so broadcasts land. tearDown clears the static
 * list so it does not leak into the next test.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.actions;
import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The four playlist managers, each driven by its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.mivorio.dev455392.app969479.";
	/**
	 * Extras share one prefix across managers, while actions and broadcasts use the per-page
	 * prefix built in the constructor.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{"Audio529087", Audio529087_PlaylistManager.class, "Audio529109"},
				{"Audio529109", Audio529109_PlaylistManager.class, "Audio529109"},
				{"Audio529126", Audio529126_PlaylistManager.class, "Audio529126"},
				{"Audio529128", Audio529128_PlaylistManager.class, "Audio529128"}});
	}

	/**
	 * page names the playlist id and file names; arrays is the resource prefix, which differs from
	 * page for one manager.
	 */
	private final String page, arrays;
	private final Class<? extends IntentService> type;
	private final String prefix;
	private List<Intent> broadcasts;

	public PlaylistManagerTest(String page, Class<? extends IntentService> type, String arrays) {
		this.page = page;
		this.type = type;
		this.arrays = arrays;
		// Actions and broadcasts of each manager live under its page name, so each manager only
		// sees its own intents.
		this.prefix = P + page + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		broadcasts = TestHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	@After
	public void tearDown() throws Exception {
		setList(null);
	}

	/**
	 * Returns the first declared method matching any given name, made accessible since it may be
	 * private, and fails the test when the class has none.
	 */
	private Method method(String... names) {
		for (Method method : type.getDeclaredMethods()) {
			if (Arrays.asList(names).contains(method.getName())) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no " + Arrays.toString(names));
	}

	private void setList(Playlist list) throws Exception {
		// Invoked with a null receiver because the list is static on the manager class.
		method("setLoadedPlaylist", "setCurrentPlaylist").invoke(null, list);
	}

	private Playlist getList() throws Exception {
		return (Playlist) method("getLoadedPlaylist", "getCurrentPlaylist").invoke(null);
	}

	private PlaylistStatus status() throws Exception {
		// The status reader takes a Context, so the application is passed wrapped in a
		// ContextWrapper.
		return (PlaylistStatus) method("getStatus", "readStatus").invoke(null, new ContextWrapper(app()));
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, app(), type);
	}

	private IntentService handle(Intent intent) throws Exception {
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected on IntentService, so it is reached reflectively and run
		// synchronously instead of on the worker thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		TestHost.idle();
		return service;
	}

	/**
	 * Carries resource ids looked up by name, plus the save flag, so a successful expansion is
	 * followed by a save to the page's file.
	 */
	private Intent expandIntent() {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", id(arrays + "_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", id(arrays + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(arrays + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(arrays + "_track_types"))
				.putExtra(EXTRA + "FILENAME", page + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static int id(String name) {
		// getIdentifier returns 0 when no array has that name.
		return app().getResources().getIdentifier(name, "array", app().getPackageName());
	}

	private Playlist emptyList() {
		// A list with no tracks, set as the manager's list before each expansion.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + page, page + "/playlist");
		return expander.build();
	}

	@Test
	public void savedListLoadsFreshStaleOrNotAtAll() throws Exception {
		Playlist list = new Playlist.PlaylistExpander(P + page, page + "/playlist")
				.fromResources(app(), id(arrays + "_track_files"), id(arrays + "_track_titles"),
						id(arrays + "_track_descriptions"), id(arrays + "_track_types")).build();
		setList(list);
		// SAVE writes the manager's static list, and the status becomes SAVED.
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals(PlaylistStatus.SAVED, status());
		setList(null);

		// Loading with the list cleared must restore equal content, with FRESH status; broadcast 1
		// is the LOADED one carrying the playlist id.
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertTrue(list.contentEquals(getList()));
		assertEquals(P + page, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// The 5 ms sleep makes the file older than the 1 ms maximum age, so the load reports STALE
		// and broadcasts NOT_LOADED.
		Thread.sleep(5);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, status());
		// A missing file gives NOT_FOUND, and broadcast 3 carries that status by name.
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("NOT_FOUND", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED",
				prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED"), actions(broadcasts));
	}

	@Test
	public void expandResolvesThePlaylistEntryAndSaves() throws Exception {
		// The fixed port matters because the served m3u lists its entries on that same port.
		try (TestServer server = new TestServer(8765)) {
			server.serve("/" + arrays + ".m3u", "audio/x-mpegurl",
					"#EXTM3U\nhttp://localhost:8765/one\n#EXTINF:-1,Two\nhttp://localhost:8765/two\n".getBytes());
			setList(emptyList());
			handle(expandIntent());
		}
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions(broadcasts));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = getList();
		// Five items are expected for every array set. The m3u's second entry sits at index 4 and
		// is typed as a live stream.
		assertEquals(5, expanded.size());
		assertEquals("http://localhost:8765/two", expanded.getUri(4));
		assertTrue(expanded.getItem(4).type.isLiveStream());
		assertTrue(app().getFileStreamPath(page + "_playlist.json").exists());

		// Without the server the expansion fails
		broadcasts.clear();
		// The server is closed now, so fetching the m3u fails: the status is ERROR_EXPANDING and
		// only ERROR is broadcast.
		handle(expandIntent());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actions(broadcasts));
	}

	@Test
	public void cancelStopsASlowExpansion() throws Exception {
		// asked fires once the request reaches the server; release holds the response back until
		// the cancel has been sent.
		final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		try (TestServer server = new TestServer(8765)) {
			server.handle("/" + arrays + ".m3u", exchange -> {
				asked.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("http://localhost:8765/one\n".getBytes());
				exchange.close();
			});
			setList(emptyList());
			final Intent expand = expandIntent();
			final IntentService service = Robolectric.buildService(type, expand).create().get();
			// onHandleIntent blocks on the held response, so it runs on its own thread while the
			// test thread sends CANCEL through onStartCommand.
			Thread worker = new Thread(() -> {
				try {
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, expand);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
			worker.start();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			service.onStartCommand(intent("CANCEL"), 0, 2);
			// The response is released only after the cancel, so the expansion sees the cancel
			// before it can finish.
			release.countDown();
			worker.join(10000);
		}
		// Delivers the queued broadcasts: the first must be ERROR with status CANCELLED_EXPANDING.
		TestHost.idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
