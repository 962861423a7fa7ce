/*
 * Runs the inherited ScreenJobsTest checks on the Audio526654 screen, expecting the heading
 * "Favourites" and then the same five track titles.
 */
package com.TalleTra.Song;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio526654Test extends ScreenJobsTest {
	@Override
	String screen() {
		return "Audio526654";
	}

	@Override
	String[] titles() {
		return new String[]{"Favourites", "Morning Light", "River Song", "Untagged Tune", "Night Drive", "TalleTra Live"};
	}
}
