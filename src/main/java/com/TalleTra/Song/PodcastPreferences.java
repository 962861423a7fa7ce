/*
 * Answers every query for the playback mode with streaming; the context is never read.
 */
package com.TalleTra.Song;

import android.content.Context;

/** The user's playback settings; the app offers no other mode than streaming. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
