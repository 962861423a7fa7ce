/*
 * Drives a playback screen through AppHost the way a user does: tapping rows, pressing buttons,
 * choosing menu and long-press entries, and rotating. It then checks the AudioService, the
 * download cache and the text the screen shows. Each test gets a fresh AudioServer and a freshly
 * launched screen from launch(), and close() destroys the screen and cache. Subclasses only supply
 * screen() and titles(). titles()[0] is the screen title and titles()[i] shows at row i - 1, an
 * offset that row() and most assertions depend on. Some tests close, replace or null the server,
 * which is why close() checks it.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The playback jobs of a screen, run through the screen as a user does them. Each screen's test
 * names the screen and the rows its list shows.
 */
public abstract class ScreenJobsTest {
	/**
	 * Holds the launched screen, the app, and handles on the running audio service and cache for
	 * the whole test.
	 */
	AppHost host;
	/**
	 * Tests that simulate an outage close this and set it to null or to a new server, and close()
	 * closes whatever is left.
	 */
	AudioServer server;

	/** The screen's class name. */
	abstract String screen();

	/** The screen's title and its rows' titles, in order. */
	abstract String[] titles();

	@Before
	public void launch() throws Exception {
		// The track data names the stub audio server on its default port.
		server = AudioServer.fromSettings();
		host = new AppHost();
		host.launch(screen());
	}

	@After
	public void close() {
		// The finally block closes the server even if tearing down the screen throws, so the next
		// test can bind the same port.
		try {
			host.screen.pause().stop().destroy();
			host.cache.destroy();
		} finally {
			if (server != null) server.close();
		}
	}

	/** The row of the track with the given title. */
	int row(String title) {
		// Subtracts one because titles()[0] is the screen title: with titles {"Screen", "A", "B"},
		// row("B") is 2 - 1 = 1. A title not in the list gives -2.
		return java.util.Arrays.asList(titles()).indexOf(title) - 1;
	}

	String dialogText() {
		String text = host.screenText();
		// Returns everything from the first "dialog:" marker on, or an empty string when no dialog
		// is shown, so contains checks on it simply fail.
		return text.contains("dialog:") ? text.substring(text.indexOf("dialog:")) : "";
	}

	String trackUrl() {
		// The cache is keyed by this URL, so cachedFile and every getCacheItem call here refer to
		// the Night Drive track on the stub server's port 8765.
		return "http://localhost:8765/files/night_drive.mp3";
	}

	AudioService service() {
		return host.audio.get();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theListShowsTheTracks() {
		String[] titles = titles();
		assertEquals(titles[0], host.activity().getTitle());
		String rows = host.rows();
		// Each row is rendered as "index: title |". The whole row text is the failure message, so
		// a mismatch prints what was shown.
		for (int i = 1; i < titles.length; i++) assertTrue(rows, rows.contains((i - 1) + ": " + titles[i] + " |"));
		// One line per track and no more, so the list shows no extra or repeated rows.
		assertEquals(titles.length - 1, rows.split("\n").length);
	}

	@Test
	public void aTappedRowPlaysWithItsTimesAndSeekBar() {
		// Row 1 is the second track, whose title is titles()[2].
		host.tap(1);
		assertTrue(service().isPlaying());
		assertEquals(titles()[2], host.text(R.id.track_title));
		// The track lasts 30 seconds, shown as 0:30. After the 2000 ms wait the current time reads
		// 0:02.
		assertEquals("0:30", host.text(R.id.time_total));
		host.wait(2000);
		assertEquals("0:02", host.text(R.id.time_current));
		android.widget.SeekBar seekBar = (android.widget.SeekBar) host.activity().findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MS, seekBar.getMax());
		// The check is at least 2000 rather than equal, because playback may have moved past that
		// point by the time the bar is read.
		assertTrue(seekBar.getProgress() >= 2000);
		// The playing row carries the U+25B6 play marker before its title.
		assertTrue(host.rows().contains("1: \u25B6 " + titles()[2]));
		assertTrue(host.visible(R.id.pause) && !host.visible(R.id.play));
	}

	@Test
	public void playPausePreviousAndNext() {
		host.tap(0);
		host.press(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(host.visible(R.id.play));
		host.press(R.id.play);
		assertTrue(service().isPlaying());
		host.press(R.id.next);
		assertEquals(titles()[2], service().getNowPlayingText());
		// Playback starts at row 0 and next moves to row 1. The first previous returns to row 0,
		// and the second wraps to the last row, whose title is titles()[length - 1].
		host.press(R.id.prev);
		host.press(R.id.prev);
		assertEquals(titles()[titles().length - 1], service().getNowPlayingText());
	}

	@Test
	public void aDragOfTheSeekBarSeeks() {
		host.tap(0);
		host.seek(10000);
		assertEquals(10000, service().getPosition());
		assertEquals("0:10", host.text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenu() {
		host.tap(0);
		host.menu(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(host.visible(R.id.play));
		// Stopping also resets the shown position to 0:00, not just the player.
		assertEquals("0:00", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
		// Each press of an indicator announces the new mode in a toast and shows its mode id in
		// the screen text.
		host.press(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertTrue(host.screenText().contains("shuffle_mode_on"));
		host.menu(R.id.shuffle_mode_off);
		assertTrue(host.screenText().contains("shuffle_mode_off"));
		// The repeat indicator cycles through three states in order: current song, all songs, off.
		host.press(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		host.press(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
		host.press(R.id.indicator_repeat);
		assertEquals("Repeat is off", toast());
		host.menu(R.id.repeat_mode_all);
		assertTrue(host.screenText().contains("repeat_mode_all"));
		host.tap(0);
		// The repeat mode chosen from the menu reaches the service once a track starts.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void shareWhatPlaysAndATrack() {
		host.menu(R.id.share);
		// With nothing playing, share sends a fixed text instead of a track title.
		assertEquals("Listening to TalleTra Song", shared());
		host.tap(0);
		host.menu(R.id.share);
		assertEquals("Listening to " + titles()[1], shared());
		host.contextChoice(1, "Share");
		String track = shared();
		// startsWith, because a shared track's text may continue after its title.
		assertTrue(track, track.startsWith("Listening to " + titles()[2]));
	}

	String shared() {
		// Each call takes the next started activity from the shadow, so calls must follow the
		// share actions one for one.
		Intent intent = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void goToTheCurrentTrack() {
		host.menu(R.id.goto_current_track);
		assertEquals("There is no current track", toast());
		// The last row index is the title count minus two, because of the title offset.
		int last = titles().length - 2;
		host.tap(last);
		// A list one row high shows the current track only once it has scrolled to it.
		RecyclerView list = (RecyclerView) host.activity().findViewById(R.id.recycler);
		// Shrinking the list to 10 px high leaves room for a single row. Scrolling it to the top
		// first proves the menu entry is what brings the last row into view.
		list.setLayoutParams(new android.widget.LinearLayout.LayoutParams(1080, 10));
		list.scrollToPosition(0);
		list.requestLayout();
		host.pump();
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		assertEquals(0, layout.findFirstVisibleItemPosition());
		host.menu(R.id.goto_current_track);
		assertEquals(last, layout.findFirstVisibleItemPosition());
	}

	@Test
	public void theScreenSurvivesARotation() {
		host.tap(1);
		// Rotation recreates the activity while the service keeps playing, so the new screen must
		// rebuild title, marker and buttons from the service.
		host.rotate();
		assertTrue(service().isPlaying());
		assertEquals(titles()[2], host.text(R.id.track_title));
		assertTrue(host.rows().contains("1: \u25B6 " + titles()[2]));
		host.press(R.id.pause);
		assertTrue(service().isPaused());
		// The paused time blinks on the new screen only.
		android.view.View time = host.activity().findViewById(R.id.time_current);
		host.rotate();
		int shown = time.getVisibility();
		host.wait(500);
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void thePlaybackNotificationReopensTheScreen() {
		host.tap(0);
		// The saved intent of the foreground notification's content intent must target this
		// screen's class.
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.TalleTra.Song." + screen(), open.getComponent().getClassName());
		host.screen.pause().stop().destroy();
		// Building a new activity from that intent stands in for the user tapping the notification
		// after the screen was gone.
		host.screen = Robolectric.buildActivity(host.activity().getClass(), open).setup();
		host.pump();
		assertTrue(open.getBooleanExtra("fromNotification", false));
		// The track started from row 0, titles()[1], is still shown as playing.
		assertEquals(titles()[1], host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		assertFalse(host.activity().isFinishing());
	}

	@Test
	public void trackInfoOfTheLiveStreamAUrlTrackAndAnAssetSurvivingARotation() {
		host.contextChoice(row("TalleTra Live"), "Track info");
		// These numbers are the status the stub server started by fromSettings reports with nobody
		// listening.
		assertTrue(dialogText(), dialogText().contains("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		host.contextChoice(row("Night Drive"), "Track info");
		assertTrue(dialogText(), dialogText().contains("TalleTra Trio\n  Album\n  Roads\n  Year\n  2023"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		host.contextChoice(row("Morning Light"), "Track info");
		assertTrue(dialogText(), dialogText().contains("TalleTra\n  Album\n  First Songs\n  Year\n  2024"));
		// An asset's dialog carries tags only, not the stream status lines.
		assertFalse(dialogText(), dialogText().contains("Stream is"));
		host.rotate();
		assertTrue(dialogText(), dialogText().contains("Morning Light") && dialogText().contains("First Songs"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		// Asked just before a rotation: the screen asks again once it is back, whether its list is back yet or not.
		java.util.List<Runnable> held = new java.util.ArrayList<>();
		// Async tasks are collected in held instead of run, so the info request starts before the
		// rotation but does its work after it.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		host.contextChoiceWithoutWaiting(row("River Song"), "Track info");
		// The executor is reset so that tasks started by the rotation itself run at once.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host.rotate();
		// Runs the held request only after the rotation, then pumps so its result reaches the new
		// screen, which must replace the waiting text.
		held.get(0).run();
		host.pump();
		assertFalse(dialogText(), dialogText().contains("Getting track info"));
	}

	@Test
	public void aStreamWhoseInfoFailedIsNotFetchedAgain() throws Exception {
		server.close();
		host.contextChoice(row("TalleTra Live"), "Track info");
		// With the server closed, the request fails with a toast, but the dialog still opens with
		// the track's name.
		assertEquals("Unable to get track info", toast());
		assertTrue(dialogText(), dialogText().contains("TalleTra Live") && !dialogText().contains("Stream is"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		// A working server is back, yet the second request still shows no status, because the
		// failure is remembered and the stream is not fetched again.
		server = AudioServer.fromSettings();
		host.contextChoice(row("TalleTra Live"), "Track info");
		assertTrue(dialogText(), dialogText().contains("TalleTra Live") && !dialogText().contains("Stream is"));
	}

	/**
	 * Reads the TITLE column of the current default sound of the given RingtoneManager type. The
	 * test fails if no row exists, and try-with-resources closes the cursor.
	 */
	String defaultSound(int type) {
		android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		try (android.database.Cursor cursor = host.app.getContentResolver().query(sound, new String[]{android.provider.MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		}
	}

	@Test
	public void setEachSoundTypeThroughThePermissionRoundTrips() {
		// Without permission to write settings, setting a ringtone first explains in a dialog why
		// it is needed.
		host.allowWriteSettings(false);
		host.contextChoice(row("Morning Light"), "Set as ringtone");
		assertTrue(dialogText().contains("permission to modify system settings"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		// Two system requests follow, and both are answered yes in turn.
		host.answerSystem(true);
		host.answerSystem(true);
		assertEquals("Morning Light", defaultSound(android.media.RingtoneManager.TYPE_RINGTONE));
		host.contextChoice(row("River Song"), "Set as notification sound");
		assertEquals("River Song", defaultSound(android.media.RingtoneManager.TYPE_NOTIFICATION));
		host.contextChoice(row("Night Drive"), "Set as alarm sound");
		assertEquals("Night Drive", defaultSound(android.media.RingtoneManager.TYPE_ALARM));
		// A live stream cannot be saved as a sound, so the choice ends in a toast.
		host.contextChoice(row("TalleTra Live"), "Set as ringtone");
		assertEquals("A live stream cannot be set as the ringtone", toast());
	}

	@Test
	public void aRefusedStoragePermissionIsExplainedWhenAskedAgain() {
		host.contextChoice(row("Morning Light"), "Set as ringtone");
		// After this refusal, the next attempt first shows an explanation mentioning storage; OK
		// then lets the system ask again.
		host.answerSystem(false);
		host.contextChoice(row("River Song"), "Set as notification sound");
		assertTrue(dialogText(), dialogText().contains("saved to storage"));
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		host.answerSystem(true);
		assertEquals("River Song", defaultSound(android.media.RingtoneManager.TYPE_NOTIFICATION));
	}

	java.io.File cachedFile() {
		return new java.io.File(host.cache.get().getCachedPath(trackUrl()));
	}

	@Test
	public void downloadATrackForOfflinePlay() {
		host.contextChoice(row("Night Drive"), "Download");
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.get().getCacheItem(trackUrl()).state);
		// The cached file must have the full size of the served track.
		assertEquals(16767, cachedFile().length());
		// A plain download does not start playback.
		assertTrue(service().isStopped());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedCopy() {
		host.contextChoice(row("Night Drive"), "Download and play");
		assertTrue(cachedFile().exists());
		assertTrue(service().isPlaying());
		assertEquals("Night Drive", service().getNowPlayingText());
		// Playback uses the cached copy, not a stream from the server.
		assertFalse(service().isStreaming());
	}

	@Test
	public void cancelARunningDownload() throws Exception {
		// The stub server is closed and nulled so that close() skips it and the slow server can
		// take port 8765.
		server.close();
		server = null;
		java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
		try (TestHttpServer slow = new TestHttpServer(8765)) {
			// The response body is held back until the latch is counted down, so the download
			// stays running.
			slow.serveAfter("/files/night_drive.mp3", cancelled);
			host.contextChoiceWithoutWaiting(row("Night Drive"), "Download");
			// Polls up to 500 times at 10 ms each (about 5 s), idling the main looper so the cache
			// state can reach DOWNLOADING.
			for (int i = 0; i < 500 && host.cache.get().getCacheItem(trackUrl()).state != CacheItem.CacheState.DOWNLOADING; i++) {
				Thread.sleep(10);
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
			}
			// Cancel comes before the body is released, so the download sees the cancel while it
			// is still running.
			host.contextChoice(row("Night Drive"), "Cancel download");
			cancelled.countDown();
			// Gives the download about one second to finish and post its result on the main
			// looper.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(10);
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
			}
		}
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.get().getCacheItem(trackUrl()).state);
		assertFalse(cachedFile().exists());
	}

	@Test
	public void deleteADownload() {
		host.contextChoice(row("Night Drive"), "Download");
		java.io.File file = cachedFile();
		assertTrue(file.exists());
		host.contextChoice(row("Night Drive"), "Delete download");
		assertFalse(file.exists());
		// Deleting also unpins the cache item.
		assertFalse(host.cache.get().getCacheItem(trackUrl()).pinned);
	}

	@Test
	public void resetTheStoredPosition() {
		int nightDrive = row("Night Drive");
		host.tap(nightDrive);
		host.seek(12000);
		// The stored progress is set directly, so the reset can be checked in the cache as well as
		// in the service.
		host.cache.get().setItemProgress(trackUrl(), 12000);
		host.contextChoice(nightDrive, "Reset position");
		// Under a second rather than zero, allowing for time played since the reset.
		assertTrue(service().getPosition() < 1000);
		assertEquals(0, host.cache.get().getCacheItem(trackUrl()).progress);
	}
}
