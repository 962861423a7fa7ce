/*
 * Tests the three metadata readers: AssetInfoTask for bundled assets, DownloadTrackInfoTask for
 * URLs, and MetadataLoader for a live stream's status. Each task reports through a callback into a
 * list, and await or liveInfo pumps the main looper until the result arrives. startServer copies
 * three assets into a temporary folder and starts an AudioServer on a free port. It passes
 * morning_light.mp3 and the values 50 and 96, which the live test expects back as max listeners
 * and bitrate.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the task's callback has delivered its result. */
	static <T> T await(List<T> results) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s. Exactly one result must arrive; none or a second
		// one fails the test.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(1, results.size());
		return results.get(0);
	}

	TrackInfo assetInfo(String path) throws Exception {
		List<TrackInfo> results = new ArrayList<>();
		// Gives the task the asset's file descriptor rather than a stream.
		new AssetInfoTask(results::add).execute(app.getAssets().openFd(path));
		return await(results);
	}

	TrackInfo downloadInfo(String url) throws Exception {
		List<TrackInfo> results = new ArrayList<>();
		new DownloadTrackInfoTask(results::add).execute(url);
		return await(results);
	}

	static AudioServer startServer() throws Exception {
		File folder = Files.createTempDirectory("audio").toFile();
		for (String name : new String[]{"morning_light.mp3", "river_song.mp3", "untagged.mp3"}) {
			// The path is relative to the working directory, so the test must run from the project
			// root.
			Files.copy(Paths.get("src/main/assets/Audio526649", name), new File(folder, name).toPath());
		}
		// Port 0 means a free port, which getPort() reports to the tests.
		return new AudioServer(0, folder, new File(folder, "morning_light.mp3"), 50, 96);
	}

	@Test
	public void tagsOfAssetsFromId3v2OrId3v1AndNoneWithoutTags() throws Exception {
		TrackInfo v2 = assetInfo("Audio526649/morning_light.mp3");
		assertEquals("Morning Light", v2.getTitle());
		assertEquals("TalleTra", v2.getArtist());
		assertEquals("First Songs", v2.getAlbum());
		assertEquals("2024", v2.getYear());
		TrackInfo v1 = assetInfo("Audio526649/river_song.mp3");
		assertEquals("River Song", v1.getTitle());
		assertEquals("Old Tapes", v1.getAlbum());
		// An asset with no tags yields null rather than an empty TrackInfo.
		assertNull(assetInfo("Audio526649/untagged.mp3"));
	}

	@Test
	public void tagsOfATrackAtAUrl() throws Exception {
		try (AudioServer server = startServer()) {
			String base = "http://127.0.0.1:" + server.getPort() + "/files/";
			assertEquals("TalleTra", downloadInfo(base + "morning_light.mp3").getArtist());
			assertEquals("1999", downloadInfo(base + "river_song.mp3").getYear());
			assertNull(downloadInfo(base + "untagged.mp3"));
			// A missing file yields null in the same way as a file with no tags.
			assertNull(downloadInfo(base + "missing.mp3"));
		}
	}

	List<Object> liveInfo(String streamUrl) throws InterruptedException {
		List<Object> results = new ArrayList<>();
		new MetadataLoader(new MetadataLoaderCallback() {
			@Override
			public void onComplete(LiveInfo liveInfo) {
				results.add(liveInfo);
			}

			@Override
			public void onError(String url, int code) {
				results.add(url + " " + code);
			}
		}).execute(streamUrl);
		// Stops after two results, or after a single LiveInfo. A failure arrives as an onError
		// entry followed by a second callback, which is why the error test reads two entries.
		for (int i = 0; i < 500 && results.size() < 2 && !(results.size() == 1 && results.get(0) instanceof LiveInfo); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return results;
	}

	@Test
	public void aLiveStreamsStatusWhileAListenerIsConnected() throws Exception {
		try (AudioServer server = startServer()) {
			String stream = "http://127.0.0.1:" + server.getPort() + "/live";
			HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
			try (InputStream in = listener.getInputStream()) {
				// Reading some bytes first makes sure the listener is connected before the status
				// is fetched, so the counts are 1.
				assertTrue(in.read(new byte[100]) > 0);
				LiveInfo info = (LiveInfo) liveInfo(stream).get(0);
				assertEquals(1, info.currentListeners);
				assertEquals(1, info.online);
				assertEquals(1, info.peakListeners);
				assertEquals(50, info.maxListeners);
				assertEquals(1, info.uniqueListeners);
				assertEquals(96, info.bitrate);
				// The description is the title of the file the stream plays.
				assertEquals("Morning Light", info.getDescription());
			} finally {
				listener.disconnect();
			}
		}
	}

	@Test
	public void aFailedFetchReportsTheStreamAndItsErrorCode() throws Exception {
		int closedPort;
		// Opens and closes a socket on a free port, so nothing listens there and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String silent = "http://127.0.0.1:" + closedPort + "/live";
		List<Object> results = liveInfo(silent);
		// The error carries the stream URL and code -1, and the second entry is null.
		assertEquals(silent + " -1", results.get(0));
		assertNull(results.get(1));

		// Only /7.html is served, with HTML that is not a status page; a fetch for this stream
		// reports code -3.
		try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", "<html>Server busy</html>".getBytes())) {
			String garbled = server.url("/live");
			assertEquals(garbled + " -3", liveInfo(garbled).get(0));
		}
	}
}
