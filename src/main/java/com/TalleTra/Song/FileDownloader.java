package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread and
 * reports its progress, completion, cancellation and errors through local broadcasts.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.TalleTra.Song.FileDownloader.action.CANCEL";

	private static final String BROADCAST_ACTION_CANCELLED = "com.TalleTra.Song.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ACTION_DOWNLOADED = "com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_ACTION_DOWNLOADING = "com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ACTION_ERROR = "com.TalleTra.Song.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PROGRESS = "com.TalleTra.Song.FileDownloader.broadcast.PROGRESS";

	/**
	 * [Required]
	 * The source URL of the remote file. Also identifies the download in cancel requests and broadcasts.
	 */
	private static final String EXTRA_FROM_URI = "com.TalleTra.Song.extra.FROM_URI";
	/**
	 * [Required]
	 * The destination file or directory. In broadcasts, the absolute path of the destination file.
	 */
	private static final String EXTRA_TO_PATH = "com.TalleTra.Song.extra.TO_PATH";
	/**
	 * [Optional]
	 * The Accept header to send with the request.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.TalleTra.Song.extra.ACCEPT_HEADER";
	/**
	 * [Optional]
	 * Mime types that are not accepted for this download.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.TalleTra.Song.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * [Optional -- Default = true]
	 * If false, an existing destination file is kept and not downloaded again.
	 */
	private static final String EXTRA_OVERWRITE = "com.TalleTra.Song.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.TalleTra.Song.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.TalleTra.Song.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.TalleTra.Song.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.TalleTra.Song.extra.ERROR_MESSAGE";
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread in onHandleIntent and read in onStartCommand on the main
	 * thread, so these must be volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	DownloadProgressListener progressListener;
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null when either argument is null or the fetch throws IOException. Throws
	 * IllegalArgumentException when no filename can be derived for a directory destination.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if(fromUri == null || toPath == null){
			return null;
		}
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		// An existing file is returned as a success without a DOWNLOADING broadcast, so callers
		// still get DOWNLOADED for it.
		if (!overwrite && file.exists()) return file;

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		boolean success = false;
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it however often
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// The download still goes ahead without the lock when acquiring is
					// unsupported.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String destPath = file.getAbsolutePath();
			Intent downloadingIntent = new Intent(BROADCAST_ACTION_DOWNLOADING)
					.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				// Extras are copied first so the URI and resolved absolute path put afterwards
				// replace the ones in the request, which may name a directory.
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			broadcastManager.sendBroadcast(downloadingIntent
					.putExtra(EXTRA_FROM_URI, fromUri)
					.putExtra(EXTRA_TO_PATH, destPath));
			// Created before the fetch starts, so a cancel arriving during the fetch can set its
			// flag.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}

		// Null means an error broadcast has already been sent.
		return success ? file : null;

	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent cancelledIntent = new Intent(BROADCAST_ACTION_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			cancelledIntent.putExtras(originalIntent.getExtras());
		}
		broadcastManager.sendBroadcast(cancelledIntent
				.putExtra(EXTRA_FROM_URI, fromUri));
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			errorIntent.putExtras(originalIntent.getExtras());
		}
		broadcastManager.sendBroadcast(errorIntent
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running fetch sees this through the listener's return from onProgress.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; without a destination it would end in ERROR.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// 0 means the download has no timestamp and any cancel request matches it.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String destPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || destPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destFile = downloadFile(fromUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before destFile, so a cancelled run never reports DOWNLOADED even if the fetch
		// completed.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (destFile != null) {
			Intent downloadedIntent = new Intent(BROADCAST_ACTION_DOWNLOADED)
					.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}
			broadcastManager.sendBroadcast(downloadedIntent
					.putExtra(EXTRA_FROM_URI, fromUri)
					.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath()));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String filename = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A cancel request older than the current download does not apply to it
				boolean match = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A null URI cancels whatever is running, and an empty one never matches. With a
				// download at 100, a cancel at 90 is ignored, and one at 100 or 150 applies.
				if (filename == null || (filename.length() > 0 && filename.equals(fromUri) && match)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// The worker broadcasts CANCELLED once the fetch has stopped. Without a start
					// id this ends the service, so intents queued behind the current download are
					// dropped as well.
					stopSelf();
				}
			}
		}
		// Cancel intents are also passed on and queued like any other, so that the service stops
		// only after them; onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts progress for one download. Its cancelled flag is set from the main thread.
	 */
	private final class DownloadProgressListener implements FileFetcher.DownloadCallback {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long total) {
			totalBytes = total;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, at least 2 MiB: 100 MB gives 5 MB; 10 MB, or a total of
			// 0, gives 2,097,152 bytes.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(final long progress) {
			if (!cancelled) {
				Intent progressIntent = new Intent(BROADCAST_ACTION_PROGRESS)
						.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}
				broadcastManager.sendBroadcast(progressIntent
						.putExtra(EXTRA_FROM_URI, fromUri)
						.putExtra(EXTRA_PROGRESS_BYTES, progress)
						.putExtra(EXTRA_TOTAL_BYTES, totalBytes));
			}
			// Once cancelled, no further progress broadcasts are sent and true is returned to the
			// fetch.
			return cancelled;
		}
	}
}
