/*
 * Derives the status page URL from a stream URL, reads the page on a worker thread with 10 s
 * timeouts, and parses it with LiveInfo.parse. A failure is recorded in error as one of three
 * codes, and onPostExecute reports it through onError before handing null to onComplete.
 */
package com.TalleTra.Song;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's Shoutcast-style status page, /7.html on the stream's host and port, in
 * the background and hands the parsed {@link LiveInfo} to its callback on the main thread.
 */
public class MetadataLoader extends TrackInfoTask<String, LiveInfo> {
	/** The host did not answer, or the connection broke. */
	public static final int ERROR_CONNECTION = -1;
	/** The host answered with an HTTP error. */
	public static final int ERROR_HTTP = -2;
	/** The page is not a status line. */
	public static final int ERROR_FORMAT = -3;
	private static final int TIMEOUT_MS = 10000;

	private final MetadataLoaderCallback callback;
	private String url;
	private int error;

	public MetadataLoader(MetadataLoaderCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LiveInfo doInBackground(String... streamUris) {
		// Kept in a field so that onPostExecute, on the main thread, can name the stream in
		// onError.
		url = streamUris[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Such servers answer /7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				// A non-200 answer is not read at all.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) page.write(buffer, 0, n);
				}
				return LiveInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_CONNECTION;
		} catch (IllegalArgumentException e) {
			error = ERROR_FORMAT;
		}
		return null;
	}

	@Override
	protected void onPostExecute(LiveInfo liveInfo) {
		// On failure onError comes first, and onComplete still runs afterwards with null.
		if (liveInfo == null) callback.onError(url, error);
		callback.onComplete(liveInfo);
	}
}
