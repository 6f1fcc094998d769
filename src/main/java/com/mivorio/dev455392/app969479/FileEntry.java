/*
 * Holds the parsed numbers and title of one stream status reply; fields that are not filled stay 0
 * and the title stays "".
 */
package com.mivorio.dev455392.app969479;

/**
 * One status line of a stream server: listeners, status, bitrate and the song playing.
 */
class FileEntry {
	/**
	 * Shared by every caller of empty(), so its fields must not be written.
	 */
	private static final FileEntry EMPTY = new FileEntry();

	// Not 0 when the stream is online
	int status;
	int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle = "";

	static FileEntry empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
