/*
 * Owns one MediaPlayer and the current playlist, and drives playback on the main thread.
 * onStartCommand dispatches the action intents. play(index) either resumes a paused player on the
 * same track, or releases the old player, picks a source and prepares it asynchronously.
 * onPrepared then starts playback and onCompletion advances the playlist. Every state change goes
 * through setState, which copies it into the playlist, broadcasts it, and enters or leaves the
 * foreground. Playlists that managers load on other threads land in a static, locked map, and a
 * PLAY for one not yet there waits for PLAYLIST_LOADED.
 */
package com.TalleTra.Song;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist with MediaPlayer. Bound by the screens (action START) and started with the
 * actions that {@link #getPlayAction()} and its siblings name; it reports its state through local
 * broadcasts and shows a notification, which reopens the playlist's screen, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.TalleTra.Song.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.TalleTra.Song.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.TalleTra.Song.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.TalleTra.Song.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.TalleTra.Song.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.TalleTra.Song.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.TalleTra.Song.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.TalleTra.Song.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT";
	private static final String NOTIFICATION_CHANNEL = "audio";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MS = 1000;

	/** Playlists that a playlist manager loaded, by id, for a PLAY that names one. */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/** Set to 0 by the screens after every hand-over of a playlist. */
	public int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by play: true when the track is neither a bundled asset nor a downloaded cache file.
	 */
	private boolean streaming;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most one PLAY waits at a time; a new request unregisters the previous receiver, so only
	 * the latest request plays.
	 */
	private BroadcastReceiver pendingPlayReceiver;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain reschedules itself every second only while Playing. Any other state ends
			// it, and setState(Playing) starts it again.
			if (state == PlayerState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** Called on a playlist manager's worker thread with each playlist it loads. */
	public static void onPlaylistLoaded(Playlist loaded) {
		if (loaded == null) return;
		synchronized (loadedPlaylists) {
			// A later load with the same id replaces the earlier one.
			loadedPlaylists.put(loaded.id, loaded);
		}
	}

	/** Called on a playlist manager's worker thread with the expansion that replaces a playlist. */
	public static void onPlaylistExpanded(Playlist expanded) {
		if (expanded == null) return;
		synchronized (loadedPlaylists) {
			// Uses the same id slot as a load, so any PLAY that follows gets the expansion.
			loadedPlaylists.put(expanded.id, expanded);
		}
	}

	private static Playlist loadedPlaylist(String id) {
		synchronized (loadedPlaylists) {
			return loadedPlaylists.get(id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// PREVIOUS and NEXT move the playlist first and then play the index it lands on.
			// Example: NEXT past the end leaves -1, and play then stops the service. Both are
			// ignored without a playlist.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless start
		// intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist this service does not hold takes it from the ones the managers
	 * loaded, or asks the manager to load it and plays once its PLAYLIST_LOADED arrives.
	 */
	private void onPlay(Intent intent) {
		// The default index is the current one, with -1 raised to 0, or 0 without a playlist.
		// Example: a PLAY with no TRACK_INDEX while track 3 is current plays track 3.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY without a playlist id, or naming the playlist already held, plays from the
		// current playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist(playlistId);
			if (loaded == null) {
				String title = intent.getStringExtra(EXTRA_TITLE);
				// The title shows as now-playing text while the playlist loads.
				if (title != null) setNowPlayingText(title);
				requestPlaylist(intent, playlistId, index);
				return;
			}
			setPlaylist(loaded);
		}
		play(index);
	}

	private void requestPlaylist(Intent intent, final String playlistId, final int index) {
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without both the manager's broadcast prefix and its load intent, the PLAY is dropped.
		if (prefix == null || loadIntent == null) return;
		if (pendingPlayReceiver != null) broadcaster.unregisterReceiver(pendingPlayReceiver);
		pendingPlayReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loadedIntent) {
				// One-shot: the first PLAYLIST_LOADED from that manager unregisters the receiver,
				// even if it was for another playlist. Playback starts only if the wanted id is
				// then in the loaded map.
				broadcaster.unregisterReceiver(this);
				pendingPlayReceiver = null;
				Playlist loaded = loadedPlaylist(playlistId);
				if (loaded != null) {
					setPlaylist(loaded);
					play(index);
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load intent is sent, so a reply that comes back quickly is not
		// missed.
		broadcaster.registerReceiver(pendingPlayReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void play(int index) {
		// An invalid index, such as -1 after the last track, stops the service instead of playing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		AudioItem item = playlist.getItem(index);
		// Only a paused player on the same index and the same item object resumes in place.
		// onCompletion clears currentItem so that a repeated track restarts from its beginning
		// instead.
		if (state == PlayerState.Paused && index == playlist.getCurrentIndex() && item == currentItem) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		// Releasing also cancels the position updates of the previous track.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title != null ? item.title : item.uri);
		broadcast(new Intent("com.TalleTra.Song.broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cached = cachedPath(item);
			// Source order: a downloaded cache file first, then the network for non-asset items,
			// then the bundled asset under the playlist's audio folder.
			streaming = !item.isAsset() && cached == null;
			if (cached != null) {
				player.setDataSource(cached);
			} else if (streaming) {
				player.setDataSource(item.uri);
			} else {
				// The descriptor is closed once setDataSource returns, which MediaPlayer permits.
				try (AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.audioFolder, item.uri))) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			// Preparing is broadcast before prepareAsync, so listeners see it before onPrepared or
			// onError can follow.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			releasePlayer();
			setState(PlayerState.Stopped);
			// A setup failure reports the exception's message, or no_track when it has none. The
			// service is not stopped with stopSelf here.
			broadcastError(e.getMessage() != null ? e.getMessage() : getString(R.string.no_track));
		}
	}

	/** The downloaded copy of a track in the screens' offline cache, or null. */
	private static String cachedPath(AudioItem item) {
		// Only audio_cache.dat is consulted, and only while AudioCacheService has it registered.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache == null || !cache.isDownloaded(item.uri)) return null;
		String path = cache.getPath(item.uri);
		// A downloaded entry whose file is gone falls back to streaming or to the asset.
		return new File(path).isFile() ? path : null;
	}

	private void pause() {
		// A pause during Preparing is ignored.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist chooses the next index. -1 means none remains, so the service stops.
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		if (playlist.getCurrentIndex() == -1) {
			stop();
		} else {
			// A repeated track starts again from its beginning.
			if (playlist.getCurrentItem() == currentItem) currentItem = null;
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastError("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		// Copied into the playlist, so anything holding that playlist sees the same state.
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent("com.TalleTra.Song.broadcast.STATE_CHANGED")
				.putExtra("com.TalleTra.Song.extra.STATE", newState.name())
				.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0));
		if (newState == PlayerState.Playing) {
			// Foreground starts only on Playing. Paused keeps the notification and Stopped removes
			// it.
			startForeground(NOTIFICATION_ID, buildNotification());
			// Removed first so that repeated Playing transitions, such as resume after pause, keep
			// a single update chain.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		} else if (newState == PlayerState.Stopped) {
			stopForeground(true);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.TalleTra.Song.extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent("com.TalleTra.Song.broadcast.POSITION_CHANGED").putExtra("com.TalleTra.Song.extra.SEEK_POSITION", position));
	}

	private void broadcastError(String message) {
		broadcast(new Intent("com.TalleTra.Song.broadcast.ERROR").putExtra("com.TalleTra.Song.extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The notification shown while playing; a tap reopens the screen the playlist names. */
	private android.app.Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.listening_to, nowPlayingText))
				.setOngoing(true);
		if (playlist != null && playlist.controllerClass != null) {
			// Opens the playlist's controller class with fromNotification set; SINGLE_TOP reuses
			// that screen when it is already on top.
			Intent open = new Intent().setClassName(this, playlist.controllerClass)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A PLAY still waiting for its playlist is dropped with the service.
		if (pendingPlayReceiver != null) broadcaster.unregisterReceiver(pendingPlayReceiver);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** A playlist handed over waits for a PLAY; the screens always pass false. */
	public void setAutoplay(boolean autoplay) {
	}

	public PlayerState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	private boolean isPrepared() {
		// Preparing counts as not prepared, so position and duration read -1 and seeks are ignored
		// until onPrepared.
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	/** Milliseconds into the track, or -1 when nothing is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// Broadcast at once rather than at the next one-second tick.
			broadcastPosition(position);
		}
	}

	public boolean isLoaded() {
		// True while Preparing as well, once a track has been chosen.
		return state != PlayerState.Stopped && currentItem != null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Playing from the network rather than from the app's assets or the offline cache. */
	public boolean isStreaming() {
		// False while paused, even for a network track.
		return isPlaying() && streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read OFF and SEQUENTIAL, and setRepeatMode has no effect.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
