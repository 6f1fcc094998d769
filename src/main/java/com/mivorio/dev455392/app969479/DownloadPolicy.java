/*
 * Fixed answers for download and caching checks: both always return true, so neither is ever
 * refused.
 */
package com.mivorio.dev455392.app969479;

/**
 * Whether cache downloads may run and cached files be kept. The app has no setting for either.
 */
public final class DownloadPolicy {
	private DownloadPolicy() {
	}

	public static boolean canDownload() {
		return true;
	}

	public static boolean isCachingAllowed() {
		return true;
	}
}
