/*
 * Status values for the load, expand and save steps of a playlist manager, with their outcomes.
 */
package com.mivorio.dev455392.app969479;

/**
 * Status of the last operation of a playlist manager.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
