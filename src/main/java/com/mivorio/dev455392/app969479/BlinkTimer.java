/*
 * Wraps the given tick in a Runnable that posts itself again after each run. start schedules the
 * first run one period later, and stop removes any pending run.
 */
package com.mivorio.dev455392.app969479;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkTimer(final Runnable tick) {
		this.tick = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	void start() {
		// A second start while running is ignored, so there is never more than one repeating chain
		// of ticks.
		if (running) return;
		running = true;
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
