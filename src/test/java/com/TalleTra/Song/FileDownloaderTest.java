/*
 * Tests FileDownloader on its own by running its intents against a local TestHttpServer, writing
 * to track.mp3 in the cache directory. A receiver registered in setUp collects every
 * FileDownloader broadcast. actions() idles the looper and then strips the prefix, so whole
 * sequences can be compared in order. The tests cover a 3 MiB download with progress reports,
 * refusal by MIME type, a missing file, missing parameters, and a cancel delivered while a slow
 * response is held back.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String PREFIX = "com.TalleTra.Song.FileDownloader.broadcast.";
	final List<Intent> received = new ArrayList<>();
	TestHttpServer server;
	File dest;

	@Before
	public void setUp() throws Exception {
		server = new TestHttpServer();
		dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
		IntentFilter filter = new IntentFilter();
		// Every outcome the downloader broadcasts, so the tests can check the full sequence.
		for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
			filter.addAction(PREFIX + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
	}

	Intent request(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra("com.TalleTra.Song.extra.FROM_URI", url)
				.putExtra("com.TalleTra.Song.extra.TO_PATH", dest.getAbsolutePath())
				.putExtra("com.TalleTra.Song.extra.ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra("com.TalleTra.Song.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
	}

	List<String> actions() {
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<>();
		// substring relies on each action starting with PREFIX, which the filter ensures.
		for (Intent intent : received) actions.add(intent.getAction().substring(PREFIX.length()));
		return actions;
	}

	void download(Intent intent) {
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
	}

	@Test
	public void downloadsAndReportsProgress() throws Exception {
		// A 3 MiB body with its last byte set, so a short file fails the compare.
		byte[] body = new byte[3 * 1024 * 1024];
		body[body.length - 1] = 7;
		server.serve("/track.mp3", "audio/mpeg", body);
		download(request(server.url("/track.mp3")));
		// Two PROGRESS broadcasts; the next asserts place the first between 2 MiB and the full
		// size.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		Intent progress = received.get(1);
		long first = progress.getLongExtra("com.TalleTra.Song.extra.PROGRESS_BYTES", 0);
		assertTrue(first >= 2 * 1024 * 1024 && first < body.length);
		assertEquals(body.length, progress.getLongExtra("com.TalleTra.Song.extra.TOTAL_BYTES", 0));
		assertEquals(dest.getAbsolutePath(), received.get(3).getStringExtra("com.TalleTra.Song.extra.TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void refusedMimeTypeAndMissingFileEndInError() {
		// A content type with a charset parameter; the error message must still name text/html.
		server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		download(request(server.url("/page")));
		download(request(server.url("/missing.mp3")));
		// A null URI yields ERROR with no DOWNLOADING before it.
		download(request(null));
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
		assertTrue(received.get(1).getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE").contains("text/html"));
		// Index 4 is the error from the null URI.
		assertEquals("Invalid parameters", received.get(4).getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE"));
		assertFalse(dest.exists());
	}

	@Test
	public void cancelEndsInCancelledWithoutAFile() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		server.serveAfter("/slow.mp3", cancelled);
		String url = server.url("/slow.mp3");
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
		FileDownloader service = controller.get();
		// onHandleIntent runs on its own thread because it blocks on the held response.
		Thread worker = new Thread(() -> service.onHandleIntent(request(url)));
		worker.start();
		while (service.progressListener == null) Thread.sleep(10);
		// Sent through onStartCommand, so it reaches the service while the worker thread is still
		// busy.
		service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra("com.TalleTra.Song.extra.FROM_URI", url), 0, 1);
		cancelled.countDown();
		worker.join(5000);
		List<String> actions = actions();
		assertEquals("DOWNLOADING", actions.get(0));
		// CANCELLED comes directly after DOWNLOADING, with no progress report in between.
		assertEquals("CANCELLED", actions.get(1));
		assertFalse(actions.contains("DOWNLOADED"));
		assertFalse(dest.exists());
	}
}
