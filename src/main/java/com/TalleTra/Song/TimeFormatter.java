/*
 * Turns a millisecond position into minutes and seconds for display.
 */
package com.TalleTra.Song;

/** Formats a position in milliseconds as m:ss. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "0:00" for 0 and for an unknown (negative) position; 61000 gives "1:01". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		// Minutes never roll over into hours, so 3,600,000 ms gives "60:00"; Locale.US keeps the
		// digits ASCII.
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
