/*
 * Downloads a URL into a file with a .part suffix beside the destination, reporting size and
 * progress to a callback that can cancel. The file is renamed onto the destination only after the
 * whole body is read, and the status and MIME type are checked before any byte is written.
 */
package com.TalleTra.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The file appears only once the whole body has been read:
 * a failed or cancelled fetch leaves no partial file behind.
 */
public final class FileFetcher {
	private FileFetcher() {
	}

	/**
	 * Receives the size and progress of one fetch. {@link #onProgress} returns true to cancel it.
	 */
	public interface DownloadCallback {
		void setTotalBytes(long total);

		int getChunkSize();

		boolean onProgress(long progress);
	}

	/**
	 * Returns normally when the fetch completes or is cancelled through the callback; throws
	 * IOException on a network error, an HTTP error status or an unacceptable MIME type.
	 */
	public static void fetch(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		File partial = new File(dest.getPath() + ".part");
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Drops parameters and case, so "Audio/MPEG; charset=x" is checked as
				// "audio/mpeg"; the set must hold lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " for " + url);
				}
			}
			// getContentLength() is -1 when the length is unknown, so the callback then gets 0.
			long total = Math.max(connection.getContentLength(), 0);
			callback.setTotalBytes(total);
			File parent = dest.getAbsoluteFile().getParentFile();
			if (parent != null) parent.mkdirs();
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16 * 1024];
				long progress = 0, nextReport = callback.getChunkSize();
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progress += n;
					// Reports once per chunk rather than once per read: with a 64 KiB chunk and 16
					// KiB reads, reports come at 65536, 131072 and so on.
					if (progress >= nextReport) {
						nextReport = progress + callback.getChunkSize();
						cancelled = callback.onProgress(progress);
					}
				}
				// A last report always carries the final byte count, which the chunk rule could
				// miss, and it can still cancel.
				if (!cancelled) cancelled = callback.onProgress(progress);
			}
			if (!cancelled && !partial.renameTo(dest)) {
				throw new IOException("Unable to write " + dest);
			}
		} finally {
			// After a rename no .part file remains, so this only clears what a failed or cancelled
			// fetch left.
			partial.delete();
			connection.disconnect();
		}
	}
}
