/*
 * Runs the ExpandableScreenJobsTest checks on Audio526658, headed "Mix", whose titles include the
 * two tracks its playlist file expands to.
 */
package com.TalleTra.Song;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio526658Test extends ExpandableScreenJobsTest {
	@Override
	String screen() {
		return "Audio526658";
	}

	@Override
	String[] titles() {
		return new String[]{"Mix", "Morning Light", "River Song", "Untagged Tune", "Evening Walk", "Untagged Tune", "Night Drive", "TalleTra Live"};
	}
}
