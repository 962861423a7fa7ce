/*
 * Tests AudioCacheService under Robolectric through the instance its binder hands out, while every
 * worker IntentService it starts is executed synchronously on the test thread. A local
 * TestHttpServer serves a 40000-byte track, and setUp registers the map file name before binding a
 * fresh service. runStartedServices drains the started-service queue: known workers are run, and
 * any other intent, such as an autoplay PendingIntent aimed at AudioService, is kept in
 * otherServices. tearDown destroys the service so its receivers leave the process-wide broadcast
 * manager before the next test. The tests cover download, autoplay, cancel, delete, saving and
 * reloading the map, a change racing a save, and having no network.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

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

/** AudioCacheService driven through its binder, with the services it starts run as they are started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Only intents whose component names one of these classes are executed; every other started
	 * intent goes to otherServices instead.
	 */
	static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
			FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Zero-filled except for the first and last bytes set in setUp, so a truncated or shifted copy
	 * fails assertArrayEquals.
	 */
	final byte[] track = new byte[40000];
	/**
	 * Started intents that matched no worker, in start order; the autoplay test counts its play
	 * intents here.
	 */
	final List<Intent> otherServices = new ArrayList<>();
	TestHttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService cache;
	String url;

	@Before
	public void setUp() throws Exception {
		track[0] = 'I';
		track[track.length - 1] = 9;
		server = new TestHttpServer().serve("/night_drive.mp3", "audio/mpeg", track);
		url = server.url("/night_drive.mp3");
		// Called before each new service is built; the tests repeat this before every later
		// start() or setCurrentFile on a new instance.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		cache = start();
	}

	@After
	public void tearDown() {
		// Its receivers stay registered with the process-wide LocalBroadcastManager until then.
		controller.destroy();
		server.close();
	}

	AudioCacheService start() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The cast relies on onBind returning a ServiceBinder whose reference field yields the
		// service under test.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.reference.get();
		// Whatever setCurrentFile starts is run before the service is handed back, so each test
		// begins with the map handled.
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();
		return service;
	}

	/** Runs the cache's worker services as they are started, until none is left. */
	void runStartedServices() {
		Intent intent;
		// Idling first delivers pending main-looper work, such as broadcasts, that may start
		// further services.
		ShadowLooper.idleMainLooper();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			boolean ran = false;
			for (Class<? extends IntentService> worker : WORKERS) {
				// Matched by the class name of the intent's explicit component.
				if (worker.getName().equals(intent.getComponent().getClassName())) {
					// Each intent gets a fresh service instance, and handleIntent runs it
					// synchronously on this thread.
					Robolectric.buildIntentService(worker, intent).create().handleIntent();
					ran = true;
				}
			}
			if (!ran) otherServices.add(intent);
			// Idling after each run lets the worker's result broadcasts reach the cache, which may
			// queue the next worker; the loop ends only when the queue is still empty after
			// idling.
			ShadowLooper.idleMainLooper();
		}
	}

	void assertNotInForeground() {
		// Passes if the foreground was stopped or was never entered with a notification.
		assertTrue(shadowOf(cache).isForegroundStopped() || shadowOf(cache).getLastForegroundNotification() == null);
	}

	@Test
	public void aDownloadEndsDownloadedWithTheFileInTheCache() throws Exception {
		// True means a download was queued; runStartedServices then runs the workers it started.
		assertTrue(cache.downloadFile(url));
		runStartedServices();
		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		// Cached files are expected under the app's files directory.
		assertTrue(cache.getCachedPath(url).startsWith(app.getFilesDir().getAbsolutePath()));
		assertArrayEquals(track, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
		assertNotInForeground();
	}

	@Test
	public void downloadAndPlaySendsTheAutoplayIntentAlsoWhenAlreadyCached() {
		// Targets AudioService with track index 3; since it is not a worker, its started copy ends
		// up in otherServices.
		Intent play = new Intent("com.TalleTra.Song.audio.action.PLAY", null, app, AudioService.class).putExtra("com.TalleTra.Song.extra.TRACK_INDEX", 3);
		assertTrue(cache.enqueueDownload(url, false, true, PendingIntent.getService(app, 1, play, 0)));
		runStartedServices();
		assertEquals(1, otherServices.size());
		assertEquals(3, otherServices.get(0).getIntExtra("com.TalleTra.Song.extra.TRACK_INDEX", -1));
		// A second request for the now DOWNLOADED URL must still fire its PendingIntent, growing
		// otherServices from 1 to 2.
		assertTrue(cache.enqueueDownload(url, false, true, PendingIntent.getService(app, 2, play, 0)));
		runStartedServices();
		assertEquals(2, otherServices.size());
		assertNotInForeground();
	}

	@Test
	public void aCancelledDownloadEndsCancelled() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		// The server holds the /slow.mp3 response until the latch is released, keeping the
		// download in progress.
		server.serveAfter("/slow.mp3", cancelled);
		String slow = server.url("/slow.mp3");
		cache.downloadFile(slow);
		// The downloader is run by hand on its own thread, not through runStartedServices, so the
		// cancel can arrive while it is blocked.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		Intent download = shadowOf(app).getNextStartedService();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		while (downloader.progressListener == null) Thread.sleep(10);
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(slow).state);

		// cancelDownload starts a cancel intent for FileDownloader; handing it to the running
		// instance through onStartCommand lets it reach the blocked download.
		cache.cancelDownload(slow);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The response is released only after the cancel has been delivered.
		cancelled.countDown();
		// The bounded join makes a stuck worker fail the asserts instead of hanging the test.
		worker.join(5000);
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
		assertFalse(cache.getCacheItem(slow).pinned);
		assertFalse(new File(cache.getCachedPath(slow)).exists());
		assertNotInForeground();
	}

	@Test
	public void aDeleteRemovesTheFileAndTheDownloadedFlag() throws Exception {
		cache.downloadFile(url);
		runStartedServices();
		File file = new File(cache.getCachedPath(url));
		Broadcasts deleted = new Broadcasts("com.TalleTra.Song.AudioCache.broadcast.DELETED");
		assertTrue(cache.deleteFromCache(url));
		// The delete is awaited by polling up to 500 times at 10 ms, about five seconds, idling
		// the looper each time until the DELETED broadcast arrives.
		for (int i = 0; i < 500 && deleted.received.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(url, deleted.last().getStringExtra("com.TalleTra.Song.extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(url).pinned);
		// A delete keeps the item in the map, unpinned and back in READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
	}

	@Test
	public void theMapIsSavedAndLoadedBackByANewServiceInstance() {
		cache.downloadFile(url);
		// This progress value must survive the save and the reload below.
		cache.setItemProgress(url, 1234);
		runStartedServices();
		controller.destroy();
		runStartedServices();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A fresh instance, registered as in setUp, must read the map back with state, pin and
		// progress intact.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		cache = start();
		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertEquals(1234, item.progress);
		assertTrue(new File(cache.getCachedPath(url)).exists());
	}

	@Test
	public void aDownloadMadeBeforeTheMapFileIsSetIsKept() {
		// Replaces the setUp service with one that is created but never bound and has no current
		// file.
		controller.destroy();
		runStartedServices();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		// The download happens while the service has no map file; the later setCurrentFile must
		// not drop the downloaded item.
		cache.downloadFile(url);
		runStartedServices();
		cache.setCurrentFile("audio_cache.dat");
		runStartedServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
	}

	@Test
	public void aChangeMadeWhileTheMapIsSavedIsSavedNextTime() throws Exception {
		String save = "com.TalleTra.Song.AudioCache.action.SAVE_CACHE";
		// The saver this SAVE queues is run by hand, so the test controls when its answer reaches
		// the service.
		cache.onStartCommand(new Intent(save), 0, 1);
		Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// The map is written; the change comes before the saver's answer.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
		// Marked ERROR after the file was written but before the saver's answer is idled through;
		// the ONLY_IF_CHANGED save below must still treat it as changed.
		cache.setItemStatus(url, CacheItem.CacheState.ERROR);
		ShadowLooper.idleMainLooper();
		cache.onStartCommand(new Intent(save).putExtra("com.TalleTra.Song.extra.ONLY_IF_CHANGED", true), 0, 2);
		runStartedServices();
		try (java.io.InputStream in = app.openFileInput("audio_cache.dat")) {
			// The file is read directly with AudioCacheMap.read, so the ERROR is checked on disk
			// rather than in memory.
			assertEquals(CacheItem.CacheState.ERROR, AudioCacheMap.read(in).getStatus(url));
		}
	}

	@Test
	public void withoutANetworkNothingIsDownloadedOrHeldInTheForeground() {
		// A null active network makes the shadow ConnectivityManager report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(url));
		// No worker was started, no foreground was entered and no item was added.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(cache).getLastForegroundNotification());
		assertFalse(cache.containsItem(url));
	}
}
