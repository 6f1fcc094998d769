/*
 * Callback told the key of a cache entry and the status it now has.
 */
package com.mivorio.dev455392.app969479;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
