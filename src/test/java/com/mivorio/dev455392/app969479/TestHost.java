/*
 * Static helpers that play the Android system's part around the app's services under Robolectric.
 * reset clears state between tests. serveAudioService creates one AudioService and registers its
 * binder for bindService. runStartedServices drains the started-service queue, feeding
 * AudioService commands to that same instance and running IntentServices on the calling thread.
 * record, actions and idle capture local broadcasts and run pending main-looper work. The
 * audioService field links serveAudioService to runStartedServices, so a test should serve the
 * service before running started services and call reset first.
 */
package com.mivorio.dev455392.app969479;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: delivering broadcasts and running started services. */
final class TestHost {
	/**
	 * Stays null until serveAudioService is called; while it is null, intents for AudioService end
	 * up in the list of other intents.
	 */
	private static AudioService audioService;

	private TestHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Drops the LocalBroadcastManager of an earlier test: the sandbox keeps the app's statics from
	 * test to test, and with them the receivers of services that are gone. AsyncTasks run at once,
	 * their results still arriving through the main looper.
	 */
	static void reset() throws Exception {
		audioService = null;
		// Background work of AsyncTasks now runs on the calling thread instead of an executor's
		// threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the private static singleton makes the next getInstance build a fresh manager
		// with no receivers.
		instance.set(null, null);
	}

	/** Lets the pages bind AudioService, as the system would; returns the service. */
	static AudioService serveAudioService() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		audioService = service;
		// onBind is called once here, so every binding made during the test shares this one
		// binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), service.onBind(null));
		return service;
	}

	/** Records the local broadcasts with these actions. */
	static List<Intent> record(String... actions) {
		// LocalBroadcastManager.sendBroadcast delivers through the main looper, so this list only
		// fills after idle() has run.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// A filter without this category would not match intents that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) actions.add(intent.getAction());
		return actions;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every started IntentService, and the commands to the served AudioService, as the system
	 * would, until none is left; returns the intents started for other services.
	 */
	static List<Intent> runStartedServices() throws Exception {
		List<Intent> others = new ArrayList<>();
		// Runs work posted during setup first, since that work may be what starts the services.
		idle();
		// After each intent is handled, idle() runs, so any services started by that work join the
		// queue and are handled in the same loop. The loop ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class && audioService != null) {
				// Every command gets flags 0 and startId 1.
				audioService.onStartCommand(intent, 0, 1);
				continue;
			}
			if (!IntentService.class.isAssignableFrom(type)) {
				others.add(intent);
				continue;
			}
			@SuppressWarnings("unchecked")
			IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		}
		return others;
	}
}
