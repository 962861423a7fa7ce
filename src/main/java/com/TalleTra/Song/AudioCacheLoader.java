/*
 * Loads one cache file per intent on the IntentService worker thread, so loads run one at a time.
 * It replies by local broadcast whose action is the BROADCAST prefix followed by the result name.
 * MERGE_AND_DELETE is not acted on here and is only passed back to the receiver.
 */
package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and answers LOADED, FILE_NOT_FOUND or ERROR, each
 * with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.TalleTra.Song.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.TalleTra.Song.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.TalleTra.Song.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		// A missing file is reported apart from a broken one, because FileNotFoundException is
		// caught before the general IOException. A bad version or state name from
		// AudioCacheMap.read gives ERROR, and nothing is registered.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
