/*
 * Holds the mutable state of one cached track (its file path, pin flag, cache state and stored
 * playback position) and can hand out a detached copy of itself.
 */
package com.TalleTra.Song;

/** One entry of the offline audio cache, keyed by the track's URL. */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/** The entry's key: the track's URL. */
	public String filename;
	/** The absolute path of the cached file, "" before one is chosen. */
	public String filePath = "";
	/** Downloaded, and kept. */
	public boolean pinned;
	public CacheState state = CacheState.NONE;
	/** The stored playback position. */
	public int progress;

	CacheItem(String key) {
		filename = key;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}

	/**
	 * Copies field by field, so changing the copy leaves this entry untouched.
	 */
	CacheItem copy() {
		CacheItem copy = new CacheItem(filename);
		copy.filePath = filePath;
		copy.pinned = pinned;
		copy.state = state;
		copy.progress = progress;
		return copy;
	}
}
