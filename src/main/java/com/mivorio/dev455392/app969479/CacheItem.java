/*
 * A mutable per-URL record that AudioCacheMap stores, saves as JSON and hands out. EMPTY is the
 * shared default returned for keys with no entry.
 */
package com.mivorio.dev455392.app969479;

/**
 * One entry of an audio cache map.
 */
public class CacheItem {
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public Status state = Status.NONE;
	// The file is fully cached
	public boolean complete;
	// Absolute path of the cached file, "" when none
	public String filePath = "";
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
