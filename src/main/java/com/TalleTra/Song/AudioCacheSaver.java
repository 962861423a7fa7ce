/*
 * Persists a registered cache map from a foreground IntentService. onCreate enters the foreground
 * with a download notification. onHandleIntent looks the map up by FILENAME in AudioCacheService,
 * writes it through save, and broadcasts the BROADCAST prefix plus SAVED or ERROR.
 * AudioCacheUpdater shares startForeground and save.
 */
package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, in the
 * foreground, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.TalleTra.Song.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Keeps a cache service in the foreground while it writes. */
	static void startForeground(android.app.Service service) {
		// Uses the channel id audio_cache, which this method does not create.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	/** Writes a map to a file in the app's files, through a temporary file so that a failed write keeps the old one. */
	static void save(Context context, AudioCacheMap map, String filename) throws IOException {
		String temporary = filename + ".tmp";
		try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
			map.write(out);
		}
		// A false result from renameTo becomes an IOException, which callers report as ERROR.
		if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to write " + filename);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		try {
			// A filename with no registered map gives ERROR without touching the file.
			if (map != null) {
				save(this, map, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
	}
}
