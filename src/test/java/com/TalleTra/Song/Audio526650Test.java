/*
 * Runs the ExpandableScreenJobsTest checks on Audio526650, whose titles include Evening Walk and a
 * second Untagged Tune from its expanded playlist file.
 */
package com.TalleTra.Song;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio526650Test extends ExpandableScreenJobsTest {
	@Override
	String screen() {
		return "Audio526650";
	}

	@Override
	String[] titles() {
		return new String[]{"Playlist", "Morning Light", "River Song", "Untagged Tune", "Evening Walk", "Untagged Tune", "Night Drive", "TalleTra Live"};
	}
}
