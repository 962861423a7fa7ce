/*
 * Runs the inherited ScreenJobsTest checks on the Audio526649 screen, expecting the heading
 * "Songs" and then its five track titles.
 */
package com.TalleTra.Song;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio526649Test extends ScreenJobsTest {
	@Override
	String screen() {
		return "Audio526649";
	}

	@Override
	String[] titles() {
		return new String[]{"Songs", "Morning Light", "River Song", "Untagged Tune", "Night Drive", "TalleTra Live"};
	}
}
