/*
 * The fields are set directly by whoever reads the tags.
 */
package com.mivorio.dev455392.app969479;

/**
 * A track's tags; "" where a tag is absent.
 */
class TrackInfo {
	String artist = "", album = "", year = "";
}
