/*
 * Checks Playlist under Robolectric against the Audio526649 and Audio526650 resource arrays. One
 * test covers whether a screen's arrays can be expanded; the other covers how a built playlist
 * moves from track to track. build() passes the four parallel arrays to a Builder, then sets its
 * name and shuffle mode fields before calling build(). Because of this, the shuffled and the
 * sequential playlists in the second test hold the same tracks, which is what the final isSameAs
 * and matches assertions rely on.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every call makes a new Playlist, so the two playlists in a test share no position or shuffle
	 * order.
	 */
	Playlist build(Playlist.ShuffleMode shuffleMode) {
		Playlist.Builder builder = new Playlist.Builder(app).setResources(app, R.array.Audio526649_track_files,
				R.array.Audio526649_track_titles, R.array.Audio526649_track_descriptions, R.array.Audio526649_track_types);
		builder.name = "Audio526649/playlist";
		builder.shuffleMode = shuffleMode;
		return builder.build();
	}

	@Test
	public void onlyArraysWithAPlaylistFileAreExpandable() {
		// The two screens' arrays differ in whether a track's type and file mark a playlist file,
		// and only the second one expands.
		assertFalse(Playlist.isExpandable(app, R.array.Audio526649_track_types, R.array.Audio526649_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio526650_track_types, R.array.Audio526650_track_files));
	}

	@Test
	public void shuffledPlayVisitsEachTrackOnceAndPreviousWrapsRound() {
		Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE);
		// A fresh playlist has no current track, so this first advance picks one; the loop then
		// runs until advance leaves the index at -1.
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		Set<Integer> played = new HashSet<>();
		while (playlist.getCurrentIndex() != -1) {
			// A false return from add means an index came back a second time, so this checks that
			// no track repeats.
			assertTrue(played.add(playlist.getCurrentIndex()));
			playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		}
		assertEquals(playlist.size(), played.size());

		Playlist sequential = build(Playlist.ShuffleMode.SEQUENTIAL);
		sequential.setCurrentIndex(0);
		// Stepping back from index 0 wraps to the last track; with five tracks, for example, it
		// lands on 4.
		sequential.previous();
		assertEquals(sequential.size() - 1, sequential.getCurrentIndex());
		// A manual advance from the last index wraps forward to 0.
		sequential.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, sequential.getCurrentIndex());
		// Both hold between the shuffled and the sequential playlist, so neither depends on
		// shuffle mode or on the current position.
		assertTrue(sequential.isSameAs(playlist) && sequential.matches(playlist));
		assertFalse(sequential.isSameAs(null));
	}
}
