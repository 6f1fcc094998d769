/*
 * A single playback kind, STREAM, which PodcastPreferences always returns.
 */
package com.mivorio.dev455392.app969479;

/**
 * How the pages play: streamed by AudioService.
 */
enum PlayerType {
	STREAM
}
