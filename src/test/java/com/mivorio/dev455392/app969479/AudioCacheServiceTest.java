/*
 * Drives AudioCacheService under Robolectric by handing intents straight to onStartCommand. A
 * local TestServer supplies one MP3, and a receiver records the cache broadcasts. Work the service
 * queues as started services runs only when runStartedServices is called, and deletions finish
 * only after idle, so each step's asserts follow the matching call. The tests cover downloading,
 * answering from the cache, deleting, switching cache files, saving and loading the map, and use
 * through a bound binder.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.actions;
import static com.mivorio.dev455392.app969479.TestHost.app;
import static com.mivorio.dev455392.app969479.TestHost.idle;
import static com.mivorio.dev455392.app969479.TestHost.record;
import static com.mivorio.dev455392.app969479.TestHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix of every action, extra and broadcast name the service uses.
	 */
	private static final String P = "com.mivorio.dev455392.app969479.";
	/**
	 * Body served for /song.mp3; a download must write exactly these bytes.
	 */
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
	private TestServer server;
	private AudioCacheService service;
	/**
	 * Broadcasts received since setUp, in arrival order; tests index into it, so each added
	 * broadcast shifts the later positions.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Only these six actions are recorded, so other broadcasts never appear in the list.
		broadcasts = record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
				P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED",
				P + "AudioCache.broadcast.LOADED");
	}

	@After
	public void tearDown() {
		server.close();
		// Removes the downloaded copy a test may have left in the cache directory.
		new File(service.getCachePath(server.url("/song.mp3"))).delete();
	}

	private void send(String action, String uri, boolean autoplay, PendingIntent play) {
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", autoplay).putExtra(P + "extra.AUTOPLAY_INTENT", play);
		// Every command uses flags 0 and start id 1, and always carries all three extras, with
		// null when there is no autoplay intent.
		service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void downloadCachesTheFileAndPlaysItWhenAsked() throws Exception {
		String url = server.url("/song.mp3");
		// A PendingIntent for the service itself with action "play", so the autoplay shows up
		// among the started services.
		PendingIntent play = PendingIntent.getService(app(), 0, new Intent("play", null, app(), AudioCacheService.class), 0);
		send("DOWNLOAD", url, true, play);
		// Runs the queued download; the returned intents are those started meanwhile, the first
		// being the autoplay intent.
		List<Intent> played = runStartedServices();
		String path = service.getCachePath(url);
		assertTrue(path.startsWith(service.cacheMap.getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Arrays.asList(P + "AudioCache.broadcast.DOWNLOADED"), actions(broadcasts));
		assertEquals("play", played.get(0).getAction());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
		// After the download the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Again: the cached copy answers, is played, and the foreground notification goes away
		send("DOWNLOAD", url, true, play);
		assertEquals("play", runStartedServices().get(0).getAction());
		assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(1).getAction());
		// TO_PATH must be the same path the first download wrote.
		assertEquals(path, broadcasts.get(1).getStringExtra(P + "extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The first cache file keeps what was cached before it was set
		service.setCurrentFile("downloads_cache.dat");
		// Switching files queues work as a started service, so the check waits until it has run.
		runStartedServices();
		assertTrue(service.isCached(url));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		String url = server.url("/song.mp3");
		// The first file is set and loaded before the download is queued.
		service.setCurrentFile("first_cache.dat");
		runStartedServices();
		broadcasts.clear(); // the new file's load found nothing
		send("DOWNLOAD", url, false, null);
		// The switch comes while the download is still queued, yet the result must be written to
		// first_cache.dat and not to the new current map.
		service.setCurrentFile("second_cache.dat");
		runStartedServices();
		assertTrue(actions(broadcasts).contains(P + "AudioCache.broadcast.DOWNLOADED"));
		assertFalse(service.hasItem(url));
		// Reading the first map back from app storage proves the entry was written to disk, not
		// only kept in memory.
		AudioCacheMap first = AudioCacheMap.read(app().openFileInput("first_cache.dat"));
		assertTrue(first.isCached(url));
		assertTrue(new File(first.getPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
		String url = server.url("/song.mp3");
		// Downloads first so there is a file to delete.
		send("DOWNLOAD", url, false, null);
		runStartedServices();
		File file = new File(service.getCachePath(url));
		send("DELETE", url, false, null);
		// The deletion finishes only once idle has run.
		idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// Index 1, because the download's DOWNLOADED broadcast sits at 0.
		assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(1).getAction());

		// Unknown: nothing to delete
		assertFalse(service.deleteCached(server.url("/other.mp3")));
		// A path that cannot be deleted (a folder with content) reports the error
		service.setComplete(url, true);
		assertTrue(new File(file, "inside").mkdirs());
		send("DELETE", url, false, null);
		idle();
		assertEquals(P + "AudioCache.broadcast.ERROR", broadcasts.get(2).getAction());
		assertEquals(app().getString(R.string.unable_to_delete_file, file.getPath()),
				broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
		// Empties the directory so that tearDown can delete it.
		new File(file, "inside").delete();
	}

	@Test
	public void savedCacheIsLoadedBack() throws Exception {
		// Binds the service to audio_cache.dat; the load this queues runs in runStartedServices.
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();
		broadcasts.clear(); // the new file's load found nothing
		// Queued and complete together, so the loaded map must bring back both the state and the
		// cached flag.
		service.setStatus("http://example.invalid/a.mp3", CacheItem.Status.QUEUED);
		service.setComplete("http://example.invalid/a.mp3", true);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runStartedServices();
		// Kept so the check can show that loading yields a new map object, not the saved one.
		AudioCacheMap saved = service.cacheMap;

		// With null registered for the file name, the load must build a fresh map, which
		// assertNotSame then checks.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		runStartedServices();
		assertEquals(Arrays.asList(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED"), actions(broadcasts));
		assertNotSame(saved, service.cacheMap);
		assertTrue(service.isCached("http://example.invalid/a.mp3"));
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("http://example.invalid/a.mp3").state);

		// A change made while a save runs is still due after that save
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		// The 2 ms pauses put the status change strictly after the save request and before its
		// queued work runs.
		Thread.sleep(2);
		service.setStatus("http://example.invalid/a.mp3", CacheItem.Status.READY);
		Thread.sleep(2);
		runStartedServices();
		// ONLY_IF_CHANGED saves only when something is due; the change made during the last save
		// keeps it due, so this save runs.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		runStartedServices();
		// Three saves: the first one, the one during which the change came, and the conditional
		// one that the change made due.
		assertEquals(3, Collections.frequency(actions(broadcasts), P + "AudioCache.broadcast.SAVED"));
	}

	@Test
	public void boundClientsSeeTheCache() throws Exception {
		// An array so the anonymous connection can hand the service back.
		final AudioCacheService[] bound = new AudioCacheService[1];
		// Robolectric is told which binder to deliver when the service's component is bound.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), service.onBind(null));
		app().bindService(new Intent(app(), AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		// bound[0] is set only once idle runs the posted connection.
		idle();
		String url = server.url("/song.mp3");
		// enqueueDownload returns at once with the entry QUEUED; the file exists only after the
		// started service runs.
		assertTrue(bound[0].enqueueDownload(url));
		assertEquals(CacheItem.Status.QUEUED, bound[0].getCacheItem(url).state);
		assertFalse(bound[0].isCached(url));
		runStartedServices();
		assertTrue(bound[0].isCached(url));
		assertTrue(new File(bound[0].getCachePath(url)).exists());
		// An unknown url gives an empty path, not null.
		assertEquals("", bound[0].getCachePath(server.url("/unknown.mp3")));
	}
}
