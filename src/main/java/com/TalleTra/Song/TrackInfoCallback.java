/*
 * A single method, so a lambda can serve as the callback.
 */
package com.TalleTra.Song;

/** Receives a track's tags on the main thread; null when the track has none. */
public interface TrackInfoCallback {
	void onComplete(TrackInfo info);
}
