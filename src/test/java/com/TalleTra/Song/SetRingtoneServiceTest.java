/*
 * Runs SetRingtoneService directly under Robolectric for each sound type. Each test checks the
 * MediaStore entry the service creates, the system default it sets and the broadcast it sends.
 * setSound builds the intent with PREFIX-named extras (an ASSET AudioItem, the asset folder and a
 * RingtoneManager type), and handleIntent runs it synchronously on the test thread. broadcasts
 * records actions, and each test reads the first one with PREFIX removed: RINGTONE_SET on success,
 * ERROR on failure.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra and broadcast action the service uses begins with this prefix.
	 */
	static final String PREFIX = "com.TalleTra.Song.SetRingtoneService.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listens for the two actions the service can send.
	 */
	final Broadcasts broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	void setSound(String uri, int type) {
		// Every call names the item Morning Light whatever the asset, so the title column tested
		// below comes from this item.
		AudioItem item = new AudioItem(AudioItem.Type.ASSET, uri, "Morning Light", null);
		Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio526649")
				.putExtra(PREFIX + "RINGTONE_TYPE", type)).create().handleIntent();
	}

	/**
	 * Reads the stored sound back through the content resolver, up to 1 << 20 = 1048576 bytes.
	 */
	byte[] copied(Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return TrackInfo.readFully(in, 1 << 20);
		}
	}

	String column(Uri uri, String column) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		}
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws Exception {
		setSound("morning_light.mp3", RingtoneManager.TYPE_RINGTONE);
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// A byte count equal to the asset's size shows the whole file was copied.
		assertEquals(16770, copied(ringtone).length);
		assertEquals("Morning Light", column(ringtone, MediaStore.MediaColumns.TITLE));
		assertEquals("1", column(ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("RINGTONE_SET", broadcasts.actions(PREFIX).get(0));
	}

	@Test
	public void theAlarmTypeLandsInTheAlarmFolderAndSetting() throws Exception {
		setSound("river_song.mp3", RingtoneManager.TYPE_ALARM);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertEquals(16808, copied(alarm).length);
		// The alarm type decides both the folder the file is stored in and which flag column is
		// set.
		assertEquals(Environment.DIRECTORY_ALARMS, column(alarm, MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("1", column(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
		// Only the default of the requested type changes; the ringtone default stays unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("RINGTONE_SET", broadcasts.actions(PREFIX).get(0));
	}

	@Test
	public void aMissingAssetEndsInError() {
		// A missing asset ends with ERROR and leaves the notification default unset.
		setSound("missing.mp3", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("ERROR", broadcasts.actions(PREFIX).get(0));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
