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
	AppHost host;
	AudioServer server;

	/** The screen's class name. */
	abstract String screen();

	/** The screen's title and its rows' titles, in order. */
	abstract String[] titles();

	@Before
	public void launch() throws Exception {
		server = new AudioServer(0, new java.io.File("stubs/audioserver/files"), null, 32, 128);
		host = new AppHost();
		host.launch(screen());
	}

	@After
	public void close() {
		host.screen.pause().stop().destroy();
		host.cache.destroy();
		server.close();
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
		for (int i = 1; i < titles.length; i++) assertTrue(rows, rows.contains((i - 1) + ": " + titles[i] + " |"));
		assertEquals(titles.length - 1, rows.split("\n").length);
	}

	@Test
	public void aTappedRowPlaysWithItsTimesAndSeekBar() {
		host.tap(1);
		assertTrue(service().isPlaying());
		assertEquals(titles()[2], host.text(R.id.track_title));
		assertEquals("0:30", host.text(R.id.time_total));
		host.wait(2000);
		assertEquals("0:02", host.text(R.id.time_current));
		android.widget.SeekBar seekBar = (android.widget.SeekBar) host.activity().findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MS, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 2000);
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
		assertEquals("0:00", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
		host.press(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertTrue(host.screenText().contains("shuffle_mode_on"));
		host.menu(R.id.shuffle_mode_off);
		assertTrue(host.screenText().contains("shuffle_mode_off"));
		host.press(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		host.press(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
		host.press(R.id.indicator_repeat);
		assertEquals("Repeat is off", toast());
		host.menu(R.id.repeat_mode_all);
		assertTrue(host.screenText().contains("repeat_mode_all"));
		host.tap(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void shareWhatPlaysAndATrack() {
		host.menu(R.id.share);
		assertEquals("Listening to TalleTra Song", shared());
		host.tap(0);
		host.menu(R.id.share);
		assertEquals("Listening to " + titles()[1], shared());
		host.contextChoice(1, "Share");
		String track = shared();
		assertTrue(track, track.startsWith("Listening to " + titles()[2]));
	}

	String shared() {
		Intent intent = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void goToTheCurrentTrack() {
		host.menu(R.id.goto_current_track);
		assertEquals("There is no current track", toast());
		int last = titles().length - 2;
		host.tap(last);
		// A list one row high shows the current track only once it has scrolled to it.
		RecyclerView list = (RecyclerView) host.activity().findViewById(R.id.recycler);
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
		host.rotate();
		assertTrue(service().isPlaying());
		assertEquals(titles()[2], host.text(R.id.track_title));
		assertTrue(host.rows().contains("1: \u25B6 " + titles()[2]));
		host.press(R.id.pause);
		assertTrue(service().isPaused());
	}

	@Test
	public void thePlaybackNotificationReopensTheScreen() {
		host.tap(0);
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.TalleTra.Song." + screen(), open.getComponent().getClassName());
		host.screen.pause().stop().destroy();
		host.screen = Robolectric.buildActivity(host.activity().getClass(), open).setup();
		host.pump();
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals(titles()[1], host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		assertFalse(host.activity().isFinishing());
	}
}
