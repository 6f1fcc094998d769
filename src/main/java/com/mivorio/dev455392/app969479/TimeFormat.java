/*
 * Turns a millisecond playback position into a clock string, using the US locale so the digits are
 * always ASCII.
 */
package com.mivorio.dev455392.app969479;

import java.util.Locale;

/**
 * Formats a playback time: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int millis) {
		// Negative times clamp to 0:00 and partial seconds are dropped; 125000 ms is 125 s, shown
		// as 2:05.
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
