/*
 * Fetches a track's tags over HTTP in two tries: it opens the URL and reads an ID3v2 tag from the
 * start, and only if that yields nothing does it request the file's tail for an ID3v1 tag; the
 * result, or null, reaches the callback on the main thread.
 */
package com.TalleTra.Song;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a track at a URL in the background: the ID3v2 tag from the start of the file,
 * else the ID3v1 tag from its last 128 bytes, asked for with a Range request.
 */
public class DownloadTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public DownloadTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try {
			byte[] id3v2;
			HttpURLConnection head = (HttpURLConnection) new URL(uris[0]).openConnection();
			try (InputStream in = head.getInputStream()) {
				id3v2 = TrackInfo.readId3v2(in);
			} finally {
				head.disconnect();
			}
			// A null from parse, meaning no usable ID3v2 tag, leads to the second request.
			TrackInfo info = TrackInfo.parse(id3v2, null);
			return info != null ? info : TrackInfo.parse(null, readTail(uris[0]));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The last 128 bytes; a server that ignores the Range header sends the whole file. */
	private byte[] readTail(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setRequestProperty("Range", "bytes=-" + TrackInfo.ID3V1_SIZE);
		try (InputStream in = connection.getInputStream()) {
			byte[] tail = new byte[TrackInfo.ID3V1_SIZE];
			byte[] buffer = new byte[8192];
			int filled = 0, n;
			// Keeps a sliding window of the last 128 bytes read: with reads of 100 bytes and then
			// 50, the second read shifts tail[22..100) to the front and appends the 50, leaving
			// the final 128 bytes.
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				int keep = Math.min(n, tail.length);
				int shift = Math.min(filled, tail.length - keep);
				System.arraycopy(tail, filled - shift, tail, 0, shift);
				System.arraycopy(buffer, n - keep, tail, shift, keep);
				filled = shift + keep;
			}
			// A body shorter than 128 bytes gives null.
			return filled == tail.length ? tail : null;
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onComplete(info);
	}
}
