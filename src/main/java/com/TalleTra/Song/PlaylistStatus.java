/*
 * Names the steps of loading, expanding and saving a playlist, each with the outcomes it can end
 * in.
 */
package com.TalleTra.Song;

/**
 * What a playlist manager last did with its playlist; the names are stored in preferences and
 * sent in broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
