/*
 * Holds the listener counts, status, bitrate and song title of a live stream, filled only by parse
 * from the status page's text.
 */
package com.TalleTra.Song;

/**
 * A live stream's status from its Shoutcast-style /7.html page. {@link #empty()} is the one
 * instance that means "no info".
 */
public class LiveInfo {
	private static final LiveInfo EMPTY = new LiveInfo();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String description = "";

	public static LiveInfo empty() {
		return EMPTY;
	}

	/** The song title the stream reports; never null. */
	public String getDescription() {
		return description;
	}

	/**
	 * Parses the page's one comma-separated line: current listeners, stream status, peak
	 * listeners, max listeners, unique listeners, bitrate, song title (which may hold commas).
	 * Throws IllegalArgumentException for anything else.
	 */
	static LiveInfo parse(String page) {
		// Tags are stripped first, so "<body>5,1,9,100,4,128,Artist - Song, Live</body>" becomes a
		// plain line, and the split limit of 7 keeps "Artist - Song, Live" whole as the title.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Exactly six fields is accepted and gives an empty title.
		if (fields.length < 6) throw new IllegalArgumentException("Not a status line: " + page);
		LiveInfo info = new LiveInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a status line: " + page, e);
		}
		info.description = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}
}
