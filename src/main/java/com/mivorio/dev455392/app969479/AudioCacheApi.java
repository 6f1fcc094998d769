package com.mivorio.dev455392.app969479;

/**
 * Type of the audio cache as the pages hold it.
 */
public interface AudioCacheApi {
}
