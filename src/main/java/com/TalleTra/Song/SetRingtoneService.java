/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its folder and the sound type from the extras, and setSound does the copy, the MediaStore insert
 * and the RingtoneManager call. Every intent ends in exactly one broadcast, whatever fails on the
 * way. From Android Q on, MediaStore creates the public file and the copy is written through its
 * URI; before that, the file is written directly and then registered with its path.
 */
package com.TalleTra.Song;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or the file at its URL) to the public folder for that type, registers the
 * copy in MediaStore as that kind of sound and sets it through RingtoneManager. Answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.TalleTra.Song.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.TalleTra.Song.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.TalleTra.Song.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.TalleTra.Song.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.TalleTra.Song.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			// A null item or a live stream never reaches setSound and is answered with ERROR.
			set = item != null && !item.type.isLiveStream() && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match this intent, because every
		// category of an intent has to be in the filter.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// TYPE_ALARM picks the alarms folder and TYPE_NOTIFICATION the notifications folder; any
		// other type, the default included, picks ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The last path segment names the cached download, the public file and, when the track has
		// no title, the MediaStore title; "a/b/song.mp3" gives "song.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		File download = null;
		InputStream in;
		// A URL track is fetched in full into the cache folder and read from there; any other
		// track is read from the assets under its playlist's folder.
		if (item.isUrl()) {
			download = new File(getCacheDir(), name);
			FileFetcher.fetch(item.uri, download, "audio/*", Collections.singletonList("text/html"), new FileFetcher.DownloadCallback() {
				@Override
				public void setTotalBytes(long total) {
				}

				@Override
				public int getChunkSize() {
					return Integer.MAX_VALUE;
				}

				@Override
				public boolean onProgress(long progress) {
					return false;
				}
			});
			in = new FileInputStream(download);
		} else {
			in = getAssets().open(Playlist.assetPath(folder, item.uri));
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For each of the three known types exactly one of these three flags is true, and IS_MUSIC
		// is always false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file in the public folder, and the copy is
				// written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A failed insert returns false and so brings an ERROR broadcast; the finally
				// block still closes the input and deletes the download.
				if (uri == null) return false;
				// copy closes the MediaStore output stream when it is done.
				copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// Throwing here is caught in onHandleIntent and reported as ERROR.
				if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// The DATA column points the new MediaStore row at the file just written.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) return false;
			}
		} finally {
			// Runs on every path, early returns and exceptions included, so neither the input nor
			// the cached download is left behind.
			in.close();
			if (download != null) download.delete();
		}
		// Reached only after a successful insert, so uri is never null here.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * Takes ownership of out and always closes it, even on failure; in stays open for the caller
	 * to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) target.write(buffer, 0, n);
		}
	}
}
