package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio526654_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read without locking. Load and expand replace it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist = null;

	/** Intent action requesting the PlaylistManager load the playlist file. */
	private static final String ACTION_LOAD = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.action.LOAD";
	/** Name of the extra containing the playlist file name. */
	private static final String EXTRA_FILENAME = 
			"com.TalleTra.Song.PlaylistManager.extra.FILENAME";
	/** Name of the extra containing the maximum age of the file in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent action requesting the PlaylistManager expand existing playlist. */
	private static final String ACTION_EXPAND = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.action.EXPAND";
	/** Name of the extra containing the resource ID of the String array that holds
	 * the file names to be added to the playlist. */
	private static final String EXTRA_FILES_RES_ID =
			"com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID";
	/** Name of the extra containing the resource ID of the String array that holds
	 * the titles of the tracks. */
	private static final String EXTRA_TITLES_RES_ID =
			"com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID";
	/** Name of the extra containing the resource ID of the String array that holds
	 * the descriptions of the tracks. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Name of the extra containing the resource ID of the String array that holds
	 * the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Name of the extra indicating whether to save the playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent action requesting the PlaylistManager save the playlist. */
	private static final String ACTION_SAVE = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.action.SAVE";
	/** Intent action requesting the PlaylistManager cancel the current operation. */
	private static final String ACTION_CANCEL = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.action.CANCEL";
	/** Intent action fired when loading the playlist file has completed. */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Intent action fired when expanding the playlist has completed. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Intent action fired when the playlist saving has completed. */
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Intent action fired when the playlist could not be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Intent action fired when there is a generic error of any type. */
	private static final String BROADCAST_ERROR = 
			"com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.ERROR";
	/** Name of the extra containing an ID to be used to identify a particular playlist. */
	private static final String EXTRA_PLAYLIST_ID = 
			"com.TalleTra.Song.PlaylistManager.extra.PLAYLIST_ID";
	/** Name of the extra containing the name of the PlaylistManager status. */
	private static final String EXTRA_STATUS = 
			"com.TalleTra.Song.PlaylistManager.extra.STATUS";
	/** Default maximum age of a playlist file in milliseconds. */
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;
	
	
	public static String getActionPrefix() {
		return "com.TalleTra.Song.Audio526654.PlaylistManager.";
	}
	
	/**
	 * IntentService needs a name for its worker thread; the simple class name is used.
	 */
	public Audio526654_PlaylistManager() {
		super(Audio526654_PlaylistManager.class.getSimpleName());
	}

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled; // Set when a cancel command arrives.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 skips the age check in loadPlaylistFile, so the file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFName) {
		final Intent msgIntent = new Intent(
				Audio526654_PlaylistManager.ACTION_LOAD
				, null, context, Audio526654_PlaylistManager.class);
		msgIntent.putExtra(Audio526654_PlaylistManager.EXTRA_FILENAME, playlistFName);
		// Force a load regardless of its age, if user is requesting it.
		msgIntent.putExtra(Audio526654_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return msgIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled; the status
	 * records which case occurred.
	 */
	private Playlist loadPlaylistFile(String name, long maxAge) {
		Playlist result = null;
		Context context = this;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(context, name);
				// A file that cannot be read as a playlist is a load error.
				if (loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the default max age of 86,400,000 ms, a file written 25 hours ago gives
					// 90,000,000 and is treated as STALE. A timestamp in the future gives a
					// negative value and is also treated as STALE.
					final long age = now - loader.timestamp;
					// If old leave, otherwise use result.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// If 0 or negative, always load and ignore timestamp.
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.buildPlaylist(context);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so callers outside the running service can see it. valueOf
	 * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Restore preferences
		SharedPreferences settings = 
				context.getSharedPreferences("com.TalleTra.Song.Audio526654.PlaylistManager", Context.MODE_PRIVATE);
		// Before the first setStatus no key exists, and UNKNOWN is returned.
		if (settings != null && settings.contains("STATUS")) {
			String enumVal = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(enumVal);
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio526654_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, reports ERROR_SAVING without writing
	 * anything. The file name goes in the error broadcast only when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String playlistFName) {
		if (playlist == null || playlistFName == null || "".equals(playlistFName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent msgIntent = new Intent();
				msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra(EXTRA_FILENAME, playlistFName);
				broadcastManager.sendBroadcast(msgIntent);	
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFName, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus in other components sees the new value once this
	 * returns. It blocks the calling thread, which here is usually the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = 
				this.getSharedPreferences("com.TalleTra.Song.Audio526654.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
		
				// Commit the edits!
				editor.commit();
			}
		}
	}



	/**
	 * EXTRA_STATUS carries the current status, so setStatus must come before this call.
	 */
	private void broadcastError(String playlistFName, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFName != null) {
			msgIntent.putExtra(EXTRA_FILENAME, playlistFName);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if PlaylistManager is busy expanding an existing playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio526654_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if PlaylistManager is busy loading a playlist file or expanding and already existing one
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio526654_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if PlaylistManager is busy saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio526654_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
    @Override
    public void onDestroy() {
		// While status is SAVING the loader is left alone; only a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
           if (loader != null && (loader.isLoading() || loader.isSaving())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService 
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent( final Intent intent ) {
		
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio526654_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Load the playlist file.
				this.setStatus(PlaylistStatus.LOADING);	
				final String playlistFName = 
						intent.getStringExtra(Audio526654_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the 24-hour default applies; createLoadIntent always passes 0.
				final long maxAgeMillisecs = 
						intent.getLongExtra(Audio526654_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
								, Audio526654_PlaylistManager.DEFAULT_MAX_AGE);	
				if (playlistFName == null || "".equals(playlistFName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFName, null);
				} else {
					Playlist playlist = this.loadPlaylistFile(playlistFName, maxAgeMillisecs);
					// Cancellation takes priority over any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()) 
							) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Fire broadcast with playlist ID so that owner can check.
							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							msgIntent.putExtra(EXTRA_FILENAME, playlistFName);
						
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else {
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING. If the loader
						// failed without throwing, it is still LOADING.
						final Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_STATUS, status.name());
						msgIntent.putExtra(EXTRA_FILENAME, playlistFName);
						broadcastManager.sendBroadcast(msgIntent);
					}

				}
			} else if (Audio526654_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is copied once, so the expansion uses this playlist even if
				// another one is set meanwhile.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String srcPlaylistId = 
							source.id;
					// All four IDs must name string arrays. The default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					final int filesResId = 
							intent.getIntExtra(Audio526654_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(Audio526654_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(Audio526654_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(Audio526654_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFName = 
							intent.getStringExtra(Audio526654_PlaylistManager.EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !("".equals(playlistFName)) && 
							intent.getBooleanExtra(Audio526654_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else 
					if (source != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								// Parallel string arrays describing the tracks to add.
								String[] files 
										= res.getStringArray(filesResId);
								String[] titles 
										= res.getStringArray(titlesResId);
								String[] descriptions 
										= res.getStringArray(descriptionsResId);
								String[] trackTypeConsts 
										= res.getStringArray(trackTypesResId);
								// Carry over the source playlist's properties.
								expander.files = source.files;
								expander.titles = source.titles;
								expander.descriptions = source.descriptions;
								expander.trackTypes = source.trackTypes;
								playlist = expander.setArrays(files, titles, descriptions, trackTypeConsts).build();
							}
						}
					}
					// A cancel that arrives during the build wins over the built playlist.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Fire broadcast with the new playlist ID.
						if (playlist != null) {
							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						// Status then moves from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, playlistFName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio526654_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);	
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String playlistFName = 
						intent.getStringExtra(Audio526654_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, playlistFName);
			} else if (Audio526654_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while an earlier intent is still being handled on the worker thread. The cancel
     * intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (Audio526654_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Set before the intent is queued so the handler checks in onHandleIntent see it.
				cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
