/*
 * Declares the listener through which a cache map reports each entry's status change.
 */
package com.TalleTra.Song;

/** The offline audio cache, as AudioCacheService offers it. */
public interface AudioCacheController {
	/** Told of every status change of a cache entry. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
