/*
 * Tests AudioService under Robolectric by sending it intents through its ServiceController and
 * reading its state, its foreground notification and the local broadcasts it sends.
 * ShadowMediaPlayer gives every source a duration of 3000 ms, so idling the main looper for 3500
 * ms carries a track past its end. The playlist is built from the Audio526649 resource arrays, and
 * its index 4 is a live stream. send() starts one command and idles the looper, so state changes
 * and broadcasts have landed before the asserts run.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's broadcast actions; Broadcasts.actions strips it off for comparison.
	 */
	static final String BROADCAST = "com.TalleTra.Song.broadcast.";
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioService> controller;
	AudioService service;
	Playlist playlist;
	Broadcasts broadcasts;

	@Before
	public void setUp() {
		// Every data source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		Playlist.Builder builder = new Playlist.Builder(app).setResources(app, R.array.Audio526649_track_files,
				R.array.Audio526649_track_titles, R.array.Audio526649_track_descriptions, R.array.Audio526649_track_types);
		builder.name = "Audio526649/playlist_967578_739462_526649";
		// The class name that the notification's content intent must reopen.
		builder.controllerClass = "com.TalleTra.Song.Audio526649";
		playlist = builder.build();
		broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
	}

	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves the extra out, for actions that need no track.
		if (index >= 0) intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playsPausesAdvancesAndStopsThroughItsIntents() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Morning Light", service.getNowPlayingText());
		// The text and track broadcasts come first, then a Preparing and a Playing state change,
		// in that order.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), broadcasts.actions(BROADCAST));
		assertEquals("Preparing", broadcasts.received.get(2).getStringExtra("com.TalleTra.Song.extra.STATE"));
		assertEquals("Playing", broadcasts.last().getStringExtra("com.TalleTra.Song.extra.STATE"));
		assertEquals(3000, service.getDuration());
		// Track 0 is a file, not a stream.
		assertTrue(service.isPlaying() && !service.isStreaming());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the same index after a pause resumes that track.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("Morning Light", service.getNowPlayingText());

		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("River Song", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());

		service.seekTo(1000);
		ShadowLooper.idleMainLooper();
		// The position is read only after the looper has been idled.
		assertEquals(1000, service.getPosition());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", broadcasts.last().getStringExtra("com.TalleTra.Song.extra.STATE"));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		// 3500 ms covers the 3000 ms track; under ONE_TRACK, index 2 is played again.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the next end of track moves on to index 3.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals(3, playlist.getCurrentIndex());

		// The last track, the live stream: with repeat off nothing follows it, with ALL_TRACKS the first does.
		send(service.getPlayAction(), 4);
		assertTrue(service.isStreaming());
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 4);
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void thePlaybackNotificationReopensThePlaylistsScreen() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The PendingIntent's saved intent must name the Audio526649 activity and carry
		// fromNotification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.TalleTra.Song.Audio526649", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		send(service.getStopAction(), -1);
		// A stop removes the foreground notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aPlayForAPlaylistItDoesNotHoldLoadsItThroughItsManager() throws Exception {
		// Makes Audio526649_PlaylistManager hold the playlist, so its SAVE writes it to the file
		// loaded below.
		Audio526649_PlaylistManager.setCurrentPlaylist(playlist);
		Robolectric.buildIntentService(Audio526649_PlaylistManager.class, new Intent("com.TalleTra.Song.Audio526649.PlaylistManager.action.SAVE")
				.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json")).create().handleIntent();
		// The manager's LOAD for that file, handed to the service as PLAYLIST_LOAD_INTENT.
		PendingIntent load = PendingIntent.getService(app, 1, Audio526649_PlaylistManager.createLoadIntent(app, "Audio526649_playlist.json"), 0);
		// Starts the service once with no action and no index before the real PLAY.
		send(null, -1);
		// The PLAY names a playlist the service does not hold, so it shows the TITLE extra and
		// fires the load intent instead of playing.
		controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", 1)
				.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", playlist.id)
				.putExtra("com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX", "com.TalleTra.Song.Audio526649.PlaylistManager.")
				.putExtra("com.TalleTra.Song.extra.TITLE", "Loading")
				.putExtra("com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT", load)).startCommand(0, 2);
		assertEquals("Loading", service.getNowPlayingText());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.TalleTra.Song.Audio526649.PlaylistManager.action.LOAD", started.getAction());
		// Running the load lets the manager report the loaded playlist; after idling, the service
		// has adopted it and plays index 1.
		Robolectric.buildIntentService(Audio526649_PlaylistManager.class, started).create().handleIntent();
		ShadowLooper.idleMainLooper();
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("River Song", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
