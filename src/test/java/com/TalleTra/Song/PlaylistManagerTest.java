/*
 * Runs one shared set of cases against each of the four playlist manager IntentServices in turn.
 * The actions, extras and broadcasts each follow a prefix built from the class name. The static
 * setCurrentPlaylist and getCurrentPlaylist are called by reflection, since the classes are
 * handled here only as IntentService. Each intent is run synchronously with handleIntent, and a
 * Broadcasts receiver per manager records what it reports. The cases cover EXPAND with saving,
 * LOAD of stale, missing and broken files, SAVE, CANCEL before LOAD and before EXPAND, and EXPAND
 * without a seed playlist.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each of the four playlist managers, driven through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio526649_PlaylistManager.class,
			Audio526650_PlaylistManager.class, Audio526654_PlaylistManager.class, Audio526658_PlaylistManager.class);
	static final String EXTRA = "com.TalleTra.Song.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();

	static String prefix(Class<?> manager) {
		// For example, Audio526650_PlaylistManager gives
		// "com.TalleTra.Song.Audio526650.PlaylistManager.".
		return "com.TalleTra.Song." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	static Object call(Class<?> manager, String method, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			// Matches on name and argument count only and takes the first declared match; invoke
			// with a null target needs a static method.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	void run(Class<? extends IntentService> manager, String action, Intent extras) {
		// putExtras copies every extra from the carrier intent onto the prefixed action.
		Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager).putExtras(extras);
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
	}

	Broadcasts listen(Class<?> manager) {
		String p = prefix(manager) + "broadcast.";
		// The prefix keeps each receiver to its own manager's broadcasts.
		return new Broadcasts(p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_SAVED", p + "PLAYLIST_EXPANDED", p + "ERROR");
	}

	/** The empty seed a screen hands over before EXPAND, and the expansion of Audio526650's arrays. */
	void expandAndSave(Class<? extends IntentService> manager, String file) throws Exception {
		// A seed with no tracks; a loaded copy must keep its name and controllerClass.
		Playlist.Builder seed = new Playlist.Builder(app);
		seed.name = "Audio526650/playlist_test";
		seed.controllerClass = "com.TalleTra.Song.Audio526650";
		call(manager, "setCurrentPlaylist", seed.build());
		// SAVE_AFTER_EXPANDING makes EXPAND also write the file, so PLAYLIST_EXPANDED is followed
		// by PLAYLIST_SAVED.
		run(manager, "EXPAND", new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526650_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio526650_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio526650_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio526650_track_types)
				.putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	void load(Class<? extends IntentService> manager, String file, long maxAge) {
		// MAX_AGE_MILLISECS bounds the file's age; 0 accepts any age.
		run(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	@Test
	public void expandReplacesThePlaylistFileByItsTracksSavesAndLoadsBack() throws Exception {
		for (Class<? extends IntentService> manager : MANAGERS) {
			Broadcasts broadcasts = listen(manager);
			expandAndSave(manager, "expanded.json");
			// The manager's name as the message shows which of the four failed.
			assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions(prefix(manager) + "broadcast."));
			Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
			// Morning Light, River Song, Untagged, then the M3U's two tracks in place of it, then Night Drive and the stream.
			assertEquals(7, expanded.size());
			assertEquals("Evening Walk", expanded.getItem(3).title);
			assertTrue(expanded.getItem(3).isDownloadable());
			assertEquals("untagged.mp3", expanded.getItem(4).uri);
			assertTrue(expanded.getItem(4).isAsset());
			assertTrue(expanded.getItem(6).type.isLiveStream());
			// A PLAY that names the playlist, for a service playing none, plays the expansion.
			org.robolectric.android.controller.ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
			audio.withIntent(new Intent("com.TalleTra.Song.audio.action.PLAY", null, app, AudioService.class)
					.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", expanded.id).putExtra("com.TalleTra.Song.extra.TRACK_INDEX", 4)).startCommand(0, 1);
			// An identity check: the service must use the manager's own object, not a copy.
			assertTrue(manager.getSimpleName(), audio.get().getPlaylist() == expanded);
			audio.destroy();

			// Cleared, so getCurrentPlaylist after the LOAD can only return what was read from
			// disk.
			call(manager, "setCurrentPlaylist", (Object) null);
			load(manager, "expanded.json", 86400000L);
			// Index 2 comes after EXPANDED and SAVED.
			assertEquals("PLAYLIST_LOADED", broadcasts.actions(prefix(manager) + "broadcast.").get(2));
			Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist");
			assertTrue(loaded.isSameAs(expanded) && loaded.matches(expanded));
			assertEquals("com.TalleTra.Song.Audio526650", loaded.controllerClass);
			// The folder matches the part of the seed's name before the slash.
			assertEquals("Audio526650", loaded.audioFolder);
		}
	}

	@Test
	public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
		for (Class<? extends IntentService> manager : MANAGERS) {
			Broadcasts broadcasts = listen(manager);
			expandAndSave(manager, "old.json");
			File file = app.getFileStreamPath("old.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// Back-dates the timestamp by 25 hours, one hour past the 86400000 ms (24 hour) limit
			// used below.
			json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
			Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
			// Content that is not JSON, to produce ERROR_LOADING.
			Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

			load(manager, "old.json", 86400000L);
			load(manager, "missing.json", 86400000L);
			load(manager, "broken.json", 86400000L);
			String status = EXTRA + "STATUS";
			// Indexes 2 to 4 follow the EXPANDED and SAVED broadcasts from expandAndSave.
			List<Intent> notLoaded = broadcasts.received.subList(2, 5);
			assertEquals(manager.getSimpleName(), "STALE", notLoaded.get(0).getStringExtra(status));
			assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(status));
			assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(status));
			for (Intent intent : notLoaded) assertTrue(intent.getAction().endsWith("PLAYLIST_NOT_LOADED"));
			// A zero max age takes a file of any age.
			load(manager, "old.json", 0L);
			assertTrue(broadcasts.last().getAction().endsWith("PLAYLIST_LOADED"));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndCancelStopsALoadAndAnExpand() throws Exception {
		for (Class<? extends IntentService> manager : MANAGERS) {
			Broadcasts broadcasts = listen(manager);
			Playlist.Builder builder = new Playlist.Builder(app).setResources(app, R.array.Audio526649_track_files,
					R.array.Audio526649_track_titles, R.array.Audio526649_track_descriptions, R.array.Audio526649_track_types);
			builder.name = "Audio526649/playlist_test";
			call(manager, "setCurrentPlaylist", builder.build());
			run(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
			assertTrue(broadcasts.last().getAction().endsWith("PLAYLIST_SAVED"));
			assertTrue(app.getFileStreamPath("saved.json").length() > 0);

			// Created but not started, so CANCEL can arrive before onHandleIntent is called by
			// hand.
			IntentService service = Robolectric.buildService(manager).create().get();
			service.onStartCommand(new Intent(prefix(manager) + "action.CANCEL", null, app, manager), 0, 1);
			// Invoked by reflection, since onHandleIntent is protected in IntentService.
			Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, new Intent(prefix(manager) + "action.LOAD")
					.putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
			Intent error = broadcasts.last();
			assertTrue(error.getAction().endsWith("ERROR"));
			assertEquals(manager.getSimpleName(), "CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
			// The count before the EXPAND shows that the cancelled EXPAND sends exactly one
			// broadcast, the error.
			int sent = broadcasts.received.size();
			onHandleIntent.invoke(service, new Intent(prefix(manager) + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526650_track_files));
			assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(manager.getSimpleName(), sent + 1, broadcasts.received.size());
		}
	}

	@Test
	public void expandWithoutASeedPlaylistIsAnError() throws Exception {
		for (Class<? extends IntentService> manager : MANAGERS) {
			Broadcasts broadcasts = listen(manager);
			// With the seed cleared, EXPAND has no playlist to expand into.
			call(manager, "setCurrentPlaylist", (Object) null);
			run(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526650_track_files));
			assertEquals(manager.getSimpleName(), "ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		}
	}
}
