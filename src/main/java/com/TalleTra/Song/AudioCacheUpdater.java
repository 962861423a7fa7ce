/*
 * Handles only the SET_DOWNLOADED action, on a foreground worker thread. It takes the registered
 * map for the filename, otherwise reads it from its file, otherwise starts an empty map. It then
 * sets the key's path, downloaded flag and DOWNLOADED state, saves through AudioCacheSaver.save,
 * and replies by local broadcast. The reply starts as ERROR and becomes SAVED only after the save
 * returns.
 */
package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download in a cache map other than the service's current one (action
 * SET_DOWNLOADED): marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, registered or
 * read from its file, and saves it. Answers SAVED (with KEY, PATH and the AUTOPLAY extras it was
 * given) or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.TalleTra.Song.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.TalleTra.Song.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_KEY = "com.TalleTra.Song.extra.KEY";
	private static final String EXTRA_PATH = "com.TalleTra.Song.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.TalleTra.Song.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.TalleTra.Song.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.TalleTra.Song.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		// Built first, so any exception below leaves ERROR, carrying only the key, as the answer.
		Intent result = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_KEY, key);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the map starts empty and the save creates
					// the file. A corrupt file instead throws from read and gives ERROR.
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			// The status listener is told only when the map has one; a map just read or created
			// here has none.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, map, filename);
			// The path and autoplay extras are echoed back only on success.
			result.setAction(BROADCAST + "SAVED")
					.putExtra(EXTRA_PATH, path)
					.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
