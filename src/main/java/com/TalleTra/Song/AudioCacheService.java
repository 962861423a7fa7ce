package com.TalleTra.Song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service keeps one current AudioCacheMap and relays downloader, saver, loader and updater
 * results as AudioCache broadcasts. It stays in the foreground while activeDownloads is above
 * zero.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	// Cache maps registered by filename
 	private static Map<String, AudioCacheMap> cacheMaps;
	
	// The number of active downloads
	private int activeDownloads;
	
	// Set of URLs that are currently downloading
	private Set<String> pendingUrls;

	/**
	 * Register a cache map under its filename
	 * @param filename The unique filename to use for the cache map
	 * @param map The cache map object, or null to remove the registration
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		// Null or empty filenames are ignored, so the temporary in-memory map (empty filename) is
		// never registered.
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMaps == null)
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (AudioCacheService.cacheMaps != null)
			{
				// Passing a null map removes the registration instead of storing null.
				if (map != null)
					AudioCacheService.cacheMaps.put(filename, map);
				else
					AudioCacheService.cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Get a registered cache map by filename. Use this to retrieve an existing map from within the service.
	 * @param filename The unique filename to use for the cache map
	 * @return The cache map
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null for an empty name, an unregistered name, or before anything was registered.
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMaps != null)
				result = AudioCacheService.cacheMaps.get(filename);
		}
		return result;
	}

	// The filename of the currently loaded cache map
	// NOTE: An empty string signifies a temporary in-memory cache map that can be used until a filename is supplied.
	private String currentFilename = "";
	// The filename of the next cache to be loaded once the current one has finished saving
	private String pendingFilename = "";

	/**
	 * A map reports deletions it performs itself through this callback. Success becomes a DELETED
	 * broadcast, and failure becomes an ERROR broadcast with a localized message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onFileDeleted(String key, String filePath, boolean success)
		{
			if (success)
				AudioCacheService.this.broadcastDeleted(key, filePath);
			else
				AudioCacheService.this.broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	// The currently active cache map
	AudioCacheMap currentMap = new AudioCacheMap(this.deleteCallback);
	// Receiver for background downloads
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Handle receipt of broadcasts from FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Occurs when a broadcast intent is received.
		 * @param c The current context.
		 * @param intent The broadcast intent.
		 */
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			// Is the downloaded item in the currently loaded cache map?
			String filename = intent.getStringExtra("com.TalleTra.Song.extra.AUDIO_CACHE_FILENAME");
			// Does the broadcast belong to a cache map other than the current one?
			boolean isEnqueue = !(filename != null && filename.equals(AudioCacheService.this.currentFilename));
			boolean removePendingUrl = false;
			
			if ("com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Get the web url the item is being downloaded from
				String fromUri = intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI");
				// The DOWNLOADING, PROGRESS, CANCELLED and ERROR branches return early for another
				// map's key that the current map does not mark as downloaded. Because the actions
				// are mutually exclusive, the return only ends the matching branch.
				if (fromUri != null && fromUri.length() > 0)
				{
					// Ignore items of other cache maps that are not downloaded in the current map
					if (isEnqueue && !AudioCacheService.this.currentMap.isDownloaded(fromUri))
						return;
					// Get the path on disk of the downloaded file
					String toPath = intent.getStringExtra("com.TalleTra.Song.extra.TO_PATH");
					// Update the item state
					AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					AudioCacheService.this.trackPendingUrl(fromUri);
					// Launch a new intent to broadcast the fact that a download is in progress
					Intent newIntent = new Intent();
					newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", fromUri);
					newIntent.putExtra("com.TalleTra.Song.extra.TO_PATH", toPath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
				}
			}
			
			if ("com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Get the web url that was downloaded
				String fromUri = intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI");
				// For another map's download, the current map is updated only if it already marks
				// the key as downloaded. The broadcast is still forwarded to AudioCacheUpdater
				// below so that the owning map records it.
				if (fromUri != null && fromUri.length() > 0)
				{
					// Update the current map for its own items and for items it knows as downloaded
					if (!isEnqueue || AudioCacheService.this.currentMap.isDownloaded(fromUri))
					{
						// Get the path on disk of the downloaded file
						String toPath = intent.getStringExtra("com.TalleTra.Song.extra.TO_PATH");
						// Mark the item as downloaded
						AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
						AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Execute the autoplay intent, if present
						boolean autoPlay = intent.getBooleanExtra("com.TalleTra.Song.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled autoplay PendingIntent only means autoplay is
								// skipped. The download is still recorded and broadcast.
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
							}
						}
						// This must be computed before the URL is removed from pendingUrls below.
						// Afterwards isPendingUrl would always return false, and a tracked
						// download from another map would never decrement activeDownloads.
						removePendingUrl = !isEnqueue || AudioCacheService.this.isPendingUrl(fromUri);
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						// Broadcast the new item event
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						// Signal that the download operation is no longer in progress
						if (removePendingUrl)
						{
							// activeDownloads is clamped at zero rather than asserted. Once it
							// reaches zero, the map is saved if changed and the foreground
							// notification is removed. Each terminal event for a pending URL
							// (DOWNLOADED, CANCELLED, ERROR, or an updater result) must decrement
							// it exactly once.
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;
								// Save the cache when all downloads are complete
								AudioCacheService.this.saveCacheIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					
					// Record the download in the other cache map in the background
					if (isEnqueue)
					{
						String relativePath = intent.getStringExtra("com.TalleTra.Song.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && relativePath != null && !relativePath.isEmpty())
						{
							// Launch a new intent to add the file to the cache map in the background
							Intent updaterIntent = new Intent(
								"com.TalleTra.Song.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
							);
							// Add parameters, including all parameters from the original intent
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							// Set the cache map filename, key and relative path
							updaterIntent.putExtra("com.TalleTra.Song.extra.AUDIO_CACHE_FILENAME", filename);
							// KEY and PATH are written after putExtras copied every downloader
							// extra, so they override any same-named values. The copied AUTOPLAY
							// and AUTOPLAY_INTENT extras reach the updater, so its SAVED broadcast
							// can still fire autoplay.
							updaterIntent.putExtra("com.TalleTra.Song.extra.KEY", fromUri);
							updaterIntent.putExtra("com.TalleTra.Song.extra.PATH", relativePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.TalleTra.Song.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Get the web url being downloaded
				String fromUri = intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Ignore items of other cache maps that are not downloaded in the current map
					if (isEnqueue && !AudioCacheService.this.currentMap.isDownloaded(fromUri))
						return;
					// Get the progress/total bytes
					long progressBytes = intent.getLongExtra("com.TalleTra.Song.extra.PROGRESS_BYTES", 0);
					// Missing byte extras default to 0. Both values are narrowed to int for
					// setProgress.
					long totalBytes = intent.getLongExtra("com.TalleTra.Song.extra.TOTAL_BYTES", 0);
					// Get the path on disk where the file is being saved, if specified
					String toPath = intent.getStringExtra("com.TalleTra.Song.extra.TO_PATH");
					// Extract the file name portion of the path
					String fileName = "";
					// The file name is what follows the last '/', or the last '\' when there is no
					// '/'. For example, "/music/a/song.mp3" shows "song.mp3". A path with neither
					// separator is shown whole.
					if (toPath != null)
					{
						fileName = toPath;
						// Extract the file name 
						int pos = fileName.lastIndexOf('/');
						if (pos < 0)
							pos = fileName.lastIndexOf('\\');
						if (pos >= 0)
						{
							pos++;
							fileName = fileName.substring(pos);
						}
					}
					// Build the notification
					Notification notification = AudioCacheService.this.getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Display the notification
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			
			if ("com.TalleTra.Song.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Get the web url that was cancelled
				String fromUri = intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Ignore items of other cache maps that are not downloaded in the current map
					if (isEnqueue && !AudioCacheService.this.currentMap.isDownloaded(fromUri))
						return;
					// Update the item state
					AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// CANCELLED and ERROR remove the URL from pendingUrls only for the current
					// map's downloads, or for another map's downloads that this service tracked as
					// pending.
					removePendingUrl = !isEnqueue || AudioCacheService.this.isPendingUrl(fromUri);
					// Signal that the download operation is no longer in progress
					if (removePendingUrl)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							// Save the cache when all downloads are complete
							AudioCacheService.this.saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if ("com.TalleTra.Song.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Get the web url that failed
				String fromUri = intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Ignore items of other cache maps that are not downloaded in the current map
					if (isEnqueue && !AudioCacheService.this.currentMap.isDownloaded(fromUri))
						return;
					// Update the item state
					AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					// Get error details, if any
					String errorMessage = intent.getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Broadcast the error message
						Intent newIntent = new Intent();
						newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.ERROR");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.TalleTra.Song.extra.ERROR_MESSAGE", errorMessage);
						newIntent.putExtra("com.TalleTra.Song.extra.FILE", fromUri);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
					}
					else
						// Broadcast with the default error message
						AudioCacheService.this.broadcastError();
					removePendingUrl = !isEnqueue || AudioCacheService.this.isPendingUrl(fromUri);
					// Signal that the download operation is no longer in progress
					if (removePendingUrl)
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							// Save the cache when all downloads are complete
							AudioCacheService.this.saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Occurs when the a download status transitions, such as when a file is first downloaded.
	 */
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		// Every status change in a map carrying this callback updates lastChangeTime. That update
		// is what makes saveCacheIfChanged write the map once downloads finish.
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
			// Record the time of the change
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			// Broadcast the event
			Intent newIntent = new Intent();
			newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.STATUS_CHANGE");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra("com.TalleTra.Song.extra.STATUS", status.name());
			newIntent.putExtra("com.TalleTra.Song.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
			// Call the status callback, if present
			if (AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
		}
	};
	
	/**
	 * Custom status callback
	 */
	private AudioCacheController.StatusListener statusListener;

	
	
	/**
	 * Save the cache map, if it is out of sync with disk
	 */
	private void saveCacheIfChanged()
	{
		if (this.hasUnsavedChanges())
		{
			long timestamp = System.currentTimeMillis();
			this.startSaver(this.currentFilename, this.currentMap);
		}
	}
	
	/**
	 * Mark the specified file as "not found".
	 * @param context The execution context.
	 * @param filename The file name.
	 */
	private static void markNotFound(Context context, String filename)
	{
		// Ignore empty filenames
		if (filename != null && filename.length() > 0)
		{
			// The preference file is named after this class and keyed "notfound_" plus the cache
			// filename. prefetch reads the same file and key, so both must change together.
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Deletes the specified file from the cache.
	 * @param key The file to be deleted.
	 * @return Whether or not the item was found in the cache.
	 */
	public final boolean deleteFromCache(final String key)
	{
		boolean result = false;
		if (this.currentMap != null && key != null && key.length() > 0)
		{
			// With no network the method returns false, even for a key that is in the map.
			if (NetworkUtils.isAvailable())
			{
				// Only items in the cache map can be deleted
				if (this.currentMap.contains(key))
				{
					// Get the relative path to the file
					final String relativePath = this.currentMap.getPath(key);
					// Delete the file
					if (relativePath != null && relativePath.length() > 0)
					{
						// An existing file is deleted asynchronously. The map is updated and
						// DELETED or ERROR is broadcast only when the task reports back.
						if ((new File(relativePath)).exists())
						{
							DeleteFileTask.DeleteResultListener listener = new DeleteFileTask.DeleteResultListener()
							{
								@Override
								public void onDeleted(boolean success)
								{
									if (success)
									{
										// Mark as not downloaded and ready
										AudioCacheService.this.currentMap.setDownloaded(key, false);
										AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheState.READY);
										AudioCacheService.this.broadcastDeleted(key, relativePath);
									}
									else
										AudioCacheService.this.broadcastFileError(key, getString(R.string.unable_to_delete_file, relativePath));
								}
							};
							DeleteFileTask task = new DeleteFileTask(listener);
							task.execute(relativePath);
						}
						else
						{
							// A missing file is treated as already deleted: the entry is reset to
							// not downloaded and READY without any broadcast.
							this.currentMap.setDownloaded(key, false);
							this.currentMap.setStatus(key, CacheItem.CacheState.READY);
						}
					}
					// true means the key was in the map. It does not mean the file was removed,
					// which may still be pending or may have no path.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Custom event broadcast
	 */
	final void broadcastDeleted(String url, String filePath)
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.DELETED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", url);
		newIntent.putExtra("com.TalleTra.Song.extra.TO_PATH", filePath);
		this.localBroadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Custom event broadcast
	 */
	final void broadcastDownloaded(String url, String filePath)
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.DOWNLOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", url);
		newIntent.putExtra("com.TalleTra.Song.extra.TO_PATH", filePath);
		this.localBroadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Custom event broadcast
	 */
	final void broadcastLoaded(String filename)
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.LOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Custom event broadcast
	 */
	final void broadcastCancelled(String filename)
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.CANCELLED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Custom event broadcast
	 */
	final void broadcastError()
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Custom error event broadcast for a specific file
	 * @param filename The filename.
	 * @param description A description of the error.
	 */
	final void broadcastFileError(String filename, String description)
	{
		// Broadcast the event
		Intent newIntent = new Intent();
		newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.TalleTra.Song.extra.ERROR_MESSAGE", description);
		newIntent.putExtra("com.TalleTra.Song.extra.FILE", filename);
		this.localBroadcastManager.sendBroadcast(newIntent);
	}

	private void startSaver(String filename, AudioCacheMap map)
	{
		// Skip if an invalid filename is passed in
		if (filename == null || filename.length() == 0 || map == null)
			return;
		// Skip if this file is already being saved
		if (filename.equals(this.savingFile))
			return;
		// Launch a new intent to save the cache map
		Intent newIntent = new Intent(
			this,
			AudioCacheSaver.class
		);
		// Map the filename to the cache map object
		AudioCacheService.registerCacheMap(filename, map);
		newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", filename);
		this.savingFile = filename;
		this.saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, newIntent);
	}
	
	final void loadCache(String filename)
	{
		// Skip if an invalid filename is passed in
		if (filename == null || filename.length() == 0)
			return;
		// Skip if this file is already being loaded
		if (filename.equals(this.loadingFile))
			return;
		// Launch a new intent to read the specified cache map from disk
		Intent newIntent = new Intent(
			this,
			AudioCacheLoader.class
		);
		// loadingFile locks loading the same way savingFile locks saving. It is cleared only by
		// LOADED for the current file, or by a CANCELLED, FILE_NOT_FOUND or ERROR broadcast
		// carrying the same name.
		newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", filename);
		this.loadingFile = filename;
		this.startService(newIntent);
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}

	private void saveCache(String filename)
	{
		this.startSaver(filename, this.currentMap);
	}
	
	/**
	 * Save the datetime the cache was last saved, for comparison to the datetime of the last change
	 */
	private long lastSaveTime;
	// When the save in progress started
	private long saveStartTime;
	/**
	 * Save the datetime of the last change to the cache, for comparison to the datetime of the last save
	 */
	private long lastChangeTime;
	/**
	 * Returns whether or not the cache has unsaved changes
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times are in System.currentTimeMillis() milliseconds. Both start at 0, so a fresh
		// service reports no unsaved changes until the first status change.
		return this.lastChangeTime > this.lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		ServiceBinder<? extends AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	// The filename of the file currently being saved
	private String savingFile;
	// Receiver for saver broadcasts
	private AudioCacheSaverReceiver saverReceiver;
	// Receiver for loader broadcasts
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handle receipt of broadcasts from the cache file saver
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Occurs when a broadcast intent is received.
		 * @param c The current context.
		 * @param intent The broadcast intent.
		 */
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TalleTra.Song.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Get the filename of the cache map that was saved to disk
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				// Saver broadcasts are only acted on when they match the file this service is
				// saving. Results for any other name are ignored and leave the lock in place.
				if (filename != null && filename.equals(AudioCacheService.this.savingFile))
				{
					// The save holds the changes made before it started
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					// Broadcast the saved event
					Intent newIntent = new Intent();
					newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", filename);
					// lastSaveTime is the time the save started, so a change made while the
					// save was running still counts as unsaved. For example, a save started at
					// 900 ms and a change at 1000 ms make hasUnsavedChanges() true.
					AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
					// Unlock the save filename
					AudioCacheService.this.savingFile = "";
					// Load the next map, if specified
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.TalleTra.Song.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Get the filename of the cache map whose save was cancelled
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFile))
				{
					// Use the custom event broadcast
					AudioCacheService.this.broadcastCancelled(filename);
					// Unlock the save filename
					AudioCacheService.this.savingFile = "";
					// Load the next map, if specified
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.TalleTra.Song.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Get the filename of the cache map that failed to be saved to disk
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFile))
				{
					// Use the custom event broadcast
					AudioCacheService.this.broadcastError();
					// Unlock the save filename
					AudioCacheService.this.savingFile = "";
					// Load the next map, if specified
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * The filename of the file currently being loaded
	 */
	private String loadingFile;
	
	/**
	 * Handle receipt of broadcasts from the cache file loader
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Occurs when a broadcast intent is received.
		 * @param c The current context.
		 * @param intent The broadcast intent.
		 */
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TalleTra.Song.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Get the filename of the cache map that was loaded from disk
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Check for merge-and-delete option
					if (intent.getBooleanExtra("com.TalleTra.Song.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded map with the current one
						boolean useTempMap = filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename);
						// The prefetched map is looked up in the static registry by its own
						// filename. The current map's entries are merged into it, and it then
						// becomes the current map under currentFilename. A filename equal to
						// currentFilename takes no action here.
						if (useTempMap)
						{
							AudioCacheMap tempMap = AudioCacheService.getCacheMap(filename);
							if (tempMap != null)
							{
								tempMap.deleteCallback = AudioCacheService.this.deleteCallback;
								tempMap.statusCallback = AudioCacheService.this.statusCallback;
								boolean mergeNeeded = tempMap != AudioCacheService.this.currentMap;
								if (mergeNeeded && AudioCacheService.this.currentMap != null)
									tempMap.merge(AudioCacheService.this.currentMap);
								AudioCacheService.this.currentMap = tempMap;
								// The merged map is re-registered under the current filename, so a
								// later save of currentFilename writes the merged content.
								AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.currentMap);
								
								// The prefetched file is deleted after merging, and its name is
								// marked not found so prefetch never requests it again. Its
								// registry entry is also dropped, so only the current filename
								// refers to the merged map.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// Delete the map file on disk
									DeleteFileTask.DeleteResultListener listener = new DeleteFileTask.DeleteResultListener()
									{
										@Override
										public void onDeleted(boolean success)
										{
										}
									};
									DeleteFileTask task = new DeleteFileTask(listener);
									task.execute(path);
								}
								// This is the same "notfound_" preference key that prefetch reads,
								// so merged files are skipped from now on.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0)
								{
									if (AudioCacheService.cacheMaps != null)
										AudioCacheService.cacheMaps.remove(filename);
								}
								// Track the last change time
								AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
								// Use the custom event broadcast
								AudioCacheService.this.broadcastLoaded(filename);
							}
						}
					}
					else
					{
						// A plain LOADED broadcast is only applied when it is for the current
						// filename. A load of a name that is no longer current is ignored and
						// leaves loadingFile set.
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// Load the cache into the current map
							AudioCacheService.this.switchCache(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							// Track the last change time
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							// Use the custom event broadcast
							AudioCacheService.this.broadcastLoaded(filename);
							// Unlock the load filename
							AudioCacheService.this.loadingFile = "";
						}
					}
				}
			}
			else if ("com.TalleTra.Song.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Get the filename of the cache map whose load was cancelled
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFile))
				{
					// Use the custom event broadcast
					AudioCacheService.this.broadcastCancelled(filename);
					// Unlock the load filename
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.TalleTra.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Get the filename that was specified
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				// Check for merge-and-delete option
				if (intent.getBooleanExtra("com.TalleTra.Song.extra.MERGE_AND_DELETE", false))
				{
					// Mark the file as not found, so that it isn't attempted again unnecessarily
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(AudioCacheService.this.loadingFile))
				{
					// Signal an error for the main loader
					// Use the custom event broadcast
					AudioCacheService.this.broadcastError();
					// Unlock the load filename
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.TalleTra.Song.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Get the filename of the cache map that failed to be loaded
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				// Check for merge-and-delete option
				boolean mergeAndDelete = intent.getBooleanExtra("com.TalleTra.Song.extra.MERGE_AND_DELETE", false);
				// Prefetch load errors are silent. Only a failure of the tracked main load is
				// broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile))
				{
					// Use the custom event broadcast
					AudioCacheService.this.broadcastError();
					// Unlock the load filename
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	/**
	 * This receiver handles results from AudioCacheUpdater, which records downloads that belong to
	 * a cache map other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Occurs when a broadcast intent is received.
		 * @param c The current context.
		 * @param intent The broadcast intent.
		 */
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TalleTra.Song.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Get the URL that was specified
				String key = intent.getStringExtra("com.TalleTra.Song.extra.KEY");
				String relativePath = null;
				
				if (key != null && key.length() > 0)
				{
					// Get the relative path that was specified
					relativePath = intent.getStringExtra("com.TalleTra.Song.extra.PATH");
					
					// Play any autoplay intent
					boolean autoPlay = intent.getBooleanExtra("com.TalleTra.Song.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
						}
					}
					
					// Only tracked URLs release an active download here. Untracked keys still get
					// a DOWNLOADED broadcast so that listeners see the file.
					if (AudioCacheService.this.isPendingUrl(key))
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						// Broadcast the new item event
						AudioCacheService.this.broadcastDownloaded(key, relativePath);
						// Signal that the download operation is no longer in progress
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							// Save the cache when all downloads are complete
							AudioCacheService.this.saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
						// Broadcast the new item event
						AudioCacheService.this.broadcastDownloaded(key, relativePath);
				}
			}
			else if ("com.TalleTra.Song.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Get the URL that was specified
				String key = intent.getStringExtra("com.TalleTra.Song.extra.KEY");
				
				if (key != null && key.length() > 0)
				{
					if (AudioCacheService.this.isPendingUrl(key))
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						// Signal that the download operation is no longer in progress
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							// Save the cache when all downloads are complete
							AudioCacheService.this.saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if ("com.TalleTra.Song.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Get the URL that was specified
				String key = intent.getStringExtra("com.TalleTra.Song.extra.KEY");
				
				if (key != null && key.length() > 0)
				{
					if (AudioCacheService.this.isPendingUrl(key))
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						// Signal that the download operation is no longer in progress
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							// Save the cache when all downloads are complete
							AudioCacheService.this.saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Every event is sent through LocalBroadcastManager, so it reaches only receivers registered
	 * in this process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		AudioCacheMap.init(this);
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the notification channel for audio files
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The channel is created in onCreate so that it exists before the first
			// startForeground call in enqueueDownload.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		
		// The map set at field initialization is kept unless it is null or the shared EMPTY
		// instance, which must not receive this service's callbacks.
		if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY)
			this.currentMap = new AudioCacheMap(this.deleteCallback);
		this.currentMap.statusCallback = this.statusCallback;
		
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.TalleTra.Song.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.TalleTra.Song.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.TalleTra.Song.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.TalleTra.Song.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		// Receive cache saver broadcasts
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TalleTra.Song.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.TalleTra.Song.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.TalleTra.Song.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				// The lock fields are reset only when a receiver is newly registered.
				this.savingFile = "";
			}
		}
		
		// Receive cache loader broadcasts
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TalleTra.Song.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.TalleTra.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.TalleTra.Song.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.TalleTra.Song.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}
		
		// Receive cache updater broadcasts
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TalleTra.Song.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.TalleTra.Song.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.TalleTra.Song.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// A single builder is cached and reused, so setContentText persists between notifications.
		// enqueueDownload resets it to "" before starting foreground.
		if (this.notificationBuilder == null)
		{
			// The channel id must match the "audio_cache" channel created in onCreate, or the
			// notification is not shown on Android O and later.
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save. The saver started below therefore
		// reports to no receiver in this instance, and savingFile and lastSaveTime are not updated
		// from it.
		if (this.downloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}

		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		
		// Persist the cache map if it has unsaved changes
		this.saveCacheIfChanged();
		
		// Clear properties
		if (this.currentMap != null)
		{
			// cacheMaps is static and outlives the service. Clearing these callbacks stops a
			// registered map from holding and calling into the destroyed service through its
			// anonymous inner classes.
			this.currentMap.statusCallback = null;
			this.currentMap.deleteCallback = null;
		}
		this.currentMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Low available memory on the device
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM need no further handling
		if (!action.equals("com.TalleTra.Song.AudioCache.action.START"))
		{
			if (action.equals("com.TalleTra.Song.AudioCache.action.SAVE_CACHE"))
			{
				// Default to the current cache map
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
					filename = this.currentFilename;
				// With ONLY_IF_CHANGED the save is skipped when no change is newer than the last
				// confirmed save. An empty filename with no current filename is ignored by
				// startSaver.
				if (!intent.getBooleanExtra("com.TalleTra.Song.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges())
					this.saveCache(filename);
			}
			else if (action.equals("com.TalleTra.Song.AudioCache.action.LOAD_CACHE"))
			{
				// Default to the current cache map
				String filename = intent.getStringExtra("com.TalleTra.Song.extra.FILENAME");
				// An empty or missing FILENAME falls back to the current filename. If both are
				// empty, loadCache ignores the request.
				this.loadCache((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0
					? this.currentFilename
					: filename);
			}
			else if (!action.equals("com.TalleTra.Song.AudioCache.action.SET_ITEM"))
			{
				if (action.equals("com.TalleTra.Song.AudioCache.action.DOWNLOAD"))
				{
					this.enqueueDownload(
						intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI"),
						intent.getBooleanExtra("com.TalleTra.Song.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.TalleTra.Song.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT"));
				}
				else if (action.equals("com.TalleTra.Song.AudioCache.action.DELETE"))
				{
					this.deleteFromCache(intent.getStringExtra("com.TalleTra.Song.extra.FROM_URI"));
				}
			}
		}
		// START and SET_ITEM perform no work here. START_NOT_STICKY means the system does not
		// recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}
	
	/**
	 * Download from a web url.
	 * @param sourceUrl The web url to download.
	 * @return Whether or not the download was queued.
	 */
	public final boolean downloadFile(String sourceUrl)
	{
		return this.enqueueDownload(sourceUrl, false, false, null);
	}
	
	public final boolean enqueueDownload(String sourceUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URL already in pendingUrls reports success without starting a second download,
		// incrementing activeDownloads or showing the notification again.
		boolean result = false;

		// Ignore if a download is already in progress
		if (this.isPendingUrl(sourceUrl))
			return true;
		
		if (this.currentMap != null && sourceUrl != null && sourceUrl.length() > 0)
		{
			// Look for an existing cached version of the file
			if (!overwrite && this.currentMap.contains(sourceUrl))
			{
				// Verify that the file exists on disk
				String targetPath = this.currentMap.getPath(sourceUrl);
				// A cache entry whose file no longer exists falls through to a fresh download.
				File file = new File(targetPath);
				// Allow overwriting if the file doesn't exist
				if (file.exists())
				{
					// Update the download state
					this.currentMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
					// Use the custom event broadcast
					Intent newIntent = new Intent();
					newIntent.setAction("com.TalleTra.Song.AudioCache.broadcast.ALREADY_IN_CACHE");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", sourceUrl);
					newIntent.putExtra("com.TalleTra.Song.extra.TO_PATH", targetPath);
					this.localBroadcastManager.sendBroadcast(newIntent);
					// A cached track plays at once when asked to play once downloaded
					if (autoplay && autoplayIntent != null)
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
					// Already cached
					result = true;
				}
			}

			// No cached version found. Download the file.
			if (!result && NetworkUtils.isAvailable())
			{
				// Counted only once the download really starts, so that every count has the
				// terminal event that ends it and the notification goes away.
				Notification notification = this.getNotificationBuilder()
					.setContentText("")
					.build();
				// Display the notification
				this.activeDownloads++;
				// startForeground is called with the same id as the progress notifications, so the
				// PROGRESS updates replace this notification instead of adding new ones.
				this.startForeground(R.id.audio_download_notification, notification);

				// Add the url to the cache if it wasn't already there and set the state
				this.currentMap.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);
				
				// Ensure that the target folder exists
				File cacheFolder = new File(this.currentMap.getFolder());
				// The result of mkdirs is not checked. It returns false when the folder already
				// exists.
				cacheFolder.mkdirs();

				// Get the full target filename
				String fullPath = this.currentMap.buildPath(sourceUrl);

				// Store the full path
				this.currentMap.setPath(sourceUrl, fullPath);

				// Download the file in a background service
				Intent newIntent = new Intent(
					this,
					FileDownloader.class
				);
				
				// The overwrite argument only skips the cached-file check above. The downloader
				// always receives OVERWRITE=false.
				newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", sourceUrl);
				// Get the full filename on disk to save the file into
				newIntent.putExtra("com.TalleTra.Song.extra.TO_PATH", this.currentMap.getPath(sourceUrl));
				// Download any audio content by default
				newIntent.putExtra("com.TalleTra.Song.extra.ACCEPT_HEADER", "audio/*");
				newIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", autoplay);
				newIntent.putExtra("com.TalleTra.Song.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				newIntent.putExtra("com.TalleTra.Song.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					newIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT", autoplayIntent);
				
				// Don't overwrite existing files
				newIntent.putExtra("com.TalleTra.Song.extra.OVERWRITE", false);
				// Don't accept HTML responses
				ArrayList<String> blockedMimeTypes = new ArrayList<String>();
				blockedMimeTypes.add("text/html");
				newIntent.putStringArrayListExtra("com.TalleTra.Song.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

				this.startService(newIntent);
				
				// Return success
				result = true;
				// The URL is tracked only once the download service has been started. A
				// DOWNLOADING broadcast adds it again, which is harmless for a set.
				this.trackPendingUrl(sourceUrl);
			}
			
		}
		return result;
	}
	
	public final void cancelDownload(String fromUrl)
	{
		// Skip if no map, or empty URL is passed in
		if (this.currentMap == null || fromUrl == null || fromUrl.length() == 0)
			return;

		// Get the status
		CacheItem.CacheState status = this.currentMap.getStatus(fromUrl);
		// Only queued or downloading items are cancelled. The resulting CANCELLED broadcast from
		// the downloader updates the status and counters.
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
		{
			// Launch a new intent to cancel the download
			Intent newIntent = new Intent(
				"com.TalleTra.Song.FileDownloader.action.CANCEL",
				null,
				this.getApplicationContext(),
				FileDownloader.class
			);
			newIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", fromUrl);
			newIntent.putExtra("com.TalleTra.Song.extra.TIMESTAMP", System.currentTimeMillis());
			newIntent.putExtra("com.TalleTra.Song.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			this.startService(newIntent);
		}
	}
	
	/**
	 * Gets whether the specified cache item has been downloaded.
	 * @param key The unique file key. This can be the web URL, Uri string or a custom identifier.
	 * @return Whether or not the specified file has been downloaded.
	 */
	public final boolean isDownloaded(String key)
	{
		if (this.currentMap != null)
			return this.currentMap.isDownloaded(key);
		return false;
	}
	
	/**
	 * Gets whether the specified item is in the cache.
	 * @param key The unique file key. This can be the web URL, Uri string or a custom identifier.
	 * @return Whether or not the item is in the cache.
	 */
	public final boolean containsItem(String key)
	{
		if (this.currentMap != null)
			return this.currentMap.contains(key);
		return false;
	}
	
	/**
	 * Gets the full path to the cached version of the specified file.
	 * @param key The unique file key. This can be the web URL, Uri string or a custom identifier.
	 * @return The full saved path of the file.
	 */
	public final String getCachedPath(String key)
	{
		// Returns "" rather than null when no map is active, such as after onDestroy.
		if (this.currentMap != null)
			return this.currentMap.getPath(key);
		return "";
	}
	
	/**
	 * Gets the status of the specified file in the cache.
	 * @param key The unique file key. This can be the web URL, Uri string or a custom identifier.
	 * @return The cache item information.
	 */
	public final CacheItem getCacheItem(String key)
	{
		// Returns CacheItem.empty() rather than null when no map is active.
		if (this.currentMap != null)
			return this.currentMap.getItem(key);
		return CacheItem.empty();
	}

	/**
	 * Sets the status for the specified file.
	 * @param sourceUrl The file identifier.
	 * @param status The status (ready, queued, downloading, downloaded, cancelled, or error).
	 */
	public final void setItemStatus(String sourceUrl, CacheItem.CacheState status)
	{
		if (this.currentMap != null)
			this.currentMap.setStatus(sourceUrl, status);
	}
	
	/**
	 * Sets the progress for the specified file.
	 * @param sourceUrl The file identifier.
	 * @param progress The progress value.
	 */
	public final void setItemProgress(String sourceUrl, int progress)
	{
		if (this.currentMap != null)
			this.currentMap.setProgress(sourceUrl, progress);
	}
	
	/**
	 * Sets the downloaded flag for the specified file.
	 * @param sourceUrl The file identifier.
	 * @param value The flag value.
	 */
	public final void setItemFlag(String sourceUrl, boolean value)
	{
		if (this.currentMap != null)
			this.currentMap.setDownloaded(sourceUrl, value);
	}

	// Switch to the cache map registered for the given filename, loading it if needed
	private void switchCache(String newFilename, boolean saveCurrent)
	{
		AudioCacheMap newMap = AudioCacheService.getCacheMap(newFilename);
		if (newMap == null)
		{
			// With no registered map, a fresh map is registered under the name and filled from
			// disk; with saveCurrent it starts with the current map's entries. The later LOADED
			// broadcast calls back here with saveCurrent=true, finds the map loaded from disk, and
			// merges this one into it.
			AudioCacheMap oldMap = this.currentMap;
			this.currentMap = new AudioCacheMap(AudioCacheService.this.deleteCallback);
			this.currentMap.statusCallback = AudioCacheService.this.statusCallback;
			if (saveCurrent && oldMap != null)
				this.currentMap.merge(oldMap);
			AudioCacheService.registerCacheMap(newFilename, this.currentMap);
			loadCache(newFilename);
		}
		else
		{
			newMap.deleteCallback = AudioCacheService.this.deleteCallback;
			newMap.statusCallback = AudioCacheService.this.statusCallback;
			// Entries move from the old map into the new one only when saveCurrent is set and the
			// two are distinct objects. Merging a map into itself is skipped.
			boolean mergeNeeded = saveCurrent && this.currentMap != null && newMap != this.currentMap;
			if (mergeNeeded)
				newMap.merge(this.currentMap);
			this.currentMap = newMap;
		}
		// currentFilename is assigned only after the map switch. The loader's LOADED broadcast is
		// matched against currentFilename, so the name must be set by the time loadCache's result
		// arrives.
		this.currentFilename = newFilename;
	}
	
	/**
	 * Sets the cache map to be used for file names.
	 * @param newFilename The new filename to use for file names.
	 */
	public final void setCurrentFile(String newFilename)
	{
		// Skip if an invalid filename is passed in
		if (newFilename.length() == 0)
			return;
		
		if (this.currentMap != null)
		{
			// Do nothing if the specified cache is already active
			if (newFilename.equals(this.currentFilename))
				return;
			// Keep the entries of the temporary in-memory map
			if (this.currentFilename == null || this.currentFilename.length() <= 0)
			{
				this.switchCache(newFilename, true);
				return;
			}
			// Save the cache map of the old filename
			AudioCacheService.registerCacheMap(this.currentFilename, this.currentMap);
			// Registration comes before the save because startSaver sends only the filename, and
			// the saver looks the map up by it.
			this.saveCache(this.currentFilename);
		}

		// Use the new file name
		this.switchCache(newFilename, false);
	}

	/**
	 * Pre-fetch a cache map and merge it into the current one. Skipped if the file was marked as not found
	 * or is already the current file.
	 * @param nextCacheFile The filename to be loaded.
	 */
	public final void prefetch(String nextCacheFile)
	{
		if (nextCacheFile.length() > 0)
		{
			boolean notFound = false;
			if (nextCacheFile.length() > 0)
			{
				SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + nextCacheFile, false);
			}
			// Prefetch is skipped for files already merged or reported missing, and for the
			// current file, which would otherwise be merged into itself and deleted.
			if (!notFound && !nextCacheFile.equals(this.currentFilename))
			{
				// Launch a new intent to read the specified cache map from disk
				Intent newIntent = new Intent(
					this,
					AudioCacheLoader.class
				);
				// Specify that the existing cache is merged with the new cache, and deleted
				newIntent.putExtra("com.TalleTra.Song.extra.FILENAME", nextCacheFile);
				newIntent.putExtra("com.TalleTra.Song.extra.MERGE_AND_DELETE", true);
				this.startService(newIntent);
			}
		}
	}

	/**
	 * Test whether a file or web address is pending download.
	 * @param sourceUrl The file or web address to test.
	 * @return Whether or not the file/URL was found in the list of files currently being downloaded.
	 */
	final boolean isPendingUrl(String sourceUrl)
	{
		return (this.pendingUrls != null && sourceUrl != null && this.pendingUrls.contains(sourceUrl));
	}
	
	/**
	 * Add a file or web address to the tracked set of files currently being downloaded
	 * @param sourceUrl The file or web address to add
	 */
	private void trackPendingUrl(String sourceUrl)
	{
		// The set is created on first use, and the receivers reset it to null once it empties.
		// isPendingUrl therefore treats null as "nothing pending".
		if (this.pendingUrls == null)
			this.pendingUrls = new ArraySet<String>();
		this.pendingUrls.add(sourceUrl);
	}
}
