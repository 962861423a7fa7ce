/*
 * Drives a playlist screen that sends play, pause, stop, seek and track-change requests to a bound
 * playback service as intents, and keeps a RecyclerView of tracks and a control bar in step with
 * that service. onStart binds the playback and cache services and registers three local broadcast
 * receivers, and onStop undoes each of these. A separate playlist manager service loads, expands
 * and saves the playlist; its results return through PlaylistManagerReceiver, which swaps in the
 * new playlist and reconciles it with the playback service. Context menu choices per track lead to
 * track info dialogs, cache downloads, or setting a ringtone, notification or alarm sound. The
 * sound choices first pass a write-settings and storage permission flow that carries the request
 * in pendingRequestCode and pendingPosition. Shuffle and repeat modes are kept in shared
 * preferences and applied to each playlist this screen builds, loads or expands.
 */
package com.TalleTra.Song;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both item-click and context-menu
 * listener for PlaylistAdapter, so adapter callbacks reach onItemClick and onCreateContextMenu
 * with a list position and no view lookup is needed.
 */
public class Audio526650 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
    private static boolean sdkCheckEnabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept in a field so that savePlaybackState can read the first fully
     * visible row, and refreshList and the goto-current-track menu item can scroll the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is null until the pinned-playlist branch of onCreate
     * builds it or PlaylistManagerReceiver takes one from the manager, and onServiceConnected may
     * replace it with the service's own object when both hold the same list.
     */
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * the playlist goes through load, expand and save or is built from resources in onCreate, and
     * it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both playlist and service exist; onCreate sets it false
     * and the code that consumes it clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance while a configuration change keeps this
     * instance's state, and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Refresh action from the options menu, or null before the menu is built and when
     * onCreateOptionsMenu removed the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner start was asked for while refreshItem was still null;
     * onCreateOptionsMenu starts the spinner once the item exists. Saved in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it from playlistExpandable.
     */
    private boolean refreshActionPending;

    /**
     * Swatch color from toolbar artwork, applied as the control bar background in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * Starting colors until applyThemeColors replaces them. The accent goes on play, pause, prev,
     * next and the three labels, the tint on the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * -1 means the id has not been looked up; onCreate fills it once, and the share texts use it
     * for the app name.
     */
    int appId = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for no autoplay. Whichever of
     * onServiceConnected and refreshList first finds both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Flags that gate each context menu entry and the matching handler in onContextItemSelected;
     * the ringtone entry also needs hasPhoneService.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Controls whether the share entry is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with one of these as group and
     * the list position as item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_IF_PLAYLIST = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Permission request codes. They share values with the sound choices, and
     * onRequestPermissionsResult and requestSoundSetting map each one to a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled each time in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 in either field means no permission flow is waiting. pendingPosition is the list
     * position of the chosen track, as stored by onContextItemSelected.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Item whose track info is being looked up, or null. It is saved as a parcelable so that,
     * after recreation, showing the progress dialog again restarts the lookup for the same item.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; lookup callbacks set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, the lookup
     * callbacks set it, and onSaveInstanceState stores it.
     */
    boolean trackInfoShowing;
    /**
     * Fields shown in the track info dialog. The lookup callbacks and fillTrackInfo set them
     * before the dialog is shown, and onSaveInstanceState keeps them so a recreated dialog shows
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view; set to 0 for each new lookup and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last live stream URL whose metadata lookup returned no info; isNewBadUrl refuses a new
     * lookup for that URL. Declared volatile, and written from the metadata loader callback.
     */
    volatile String lastBadUrl;

    /**
     * Playback mode read from PodcastPreferences in each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * One toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one.
     */
    private Toast toast = null;

    /**
     * Keys in the file returned by getPrefs. Values are enum names that getSavedShuffleMode and
     * getSavedRepeatMode parse back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Content view of the track info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing, saved across
     * recreation and compared against the no-track string by several handlers.
     */
    private String statusText;

    /**
     * Taken from the binders in the connection callbacks; audioService is cleared only in
     * onDestroy, so after onStop it can still refer to the last bound service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop;
     * null when not registered, which onStart uses to avoid registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * playbackBinding is set when bindService is called and cleared only in onStop. Together with
     * playbackBound it keeps onStart from binding twice, and lets onStop unbind a bind whose
     * callback has not arrived yet.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;
    /**
     * Holds the result of bindService, so it is true from the bind call on, before the connection
     * callback.
     */
    private boolean cacheBound;

    /**
     * Cached view lookups, filled on first use. onStop clears titleView and seekBar, and
     * refreshPlaybackUi and setTrackTitle look them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current phase of the blinking time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; lookup
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    private AudioCacheController pendingCacheTask;
    /**
     * Display rotation read in onCreate; stays -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Cache sync started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * On connect, decides whether the screen adopts the service's playlist or hands the service
     * its own, restores the paused blink, runs any pending autoplay and refreshes the shuffle and
     * repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // Takes the service object out of the binder's reference; every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) boundService).reference.get();
            playbackBound = true;

            // Refreshing first makes the seek bar, title and buttons reflect the service before
            // the playlists are reconciled.
            refreshPlaybackUi();

            // A service that is paused on this screen's playlist gets the blinking time display
            // straight away.
            if ((audioService != null) &&
                isCurrentPlaylistActive() &&
                (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlinking();
            }

            // A non-empty service playlist that isSameAs ours replaces our object so both sides
            // share one instance; an empty or missing one receives ours. A different non-empty
            // playlist is left to the service untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Same reset as playTrack performs after handing over a playlist: start
                        // index 0 and autoplay off.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // An autoplay index from the launch intent wins over autoPlayPending; both flags
                // are cleared once a track is requested, so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes saved in preferences, not the modes held by the
            // service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playbackBound = false;
        }
    };

    /**
     * On connect, points the cache service at its data files and starts a CacheSyncTask that
     * reconciles each playlist item's cache state with the files and with current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).reference.get();
            cacheBound = true;

            // The current file is set and then this screen's cache file is passed to prefetch,
            // both before the sync task reads any cache items.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.prefetch("Audio526650_cache.dat");

            // The task is handed the activity explicitly and reads its playlist and both services
            // from the background thread of doInBackground.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio526650.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time display on every tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has looked up the time view once; after that
            // each tick shows or hides it and flips blinkVisible, so successive ticks alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, rescheduling itself on the seek
     * bar. The loop ends when the service stops playing, when audioService is null, or when onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // A position of -1 means the player has none yet; the time label then shows
                    // 0:00.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);

                        // The position uses the same units as the seek bar maximum, which
                        // refreshPlaybackUi sets from getDuration.
                        String formattedTime = TimeFormatter.format(newPosition);
                        setCurrentTime(formattedTime);
                    } else {
                        // Player wasn't ready yet.
                        seekBar.setProgress(newPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Wait one second, then update again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the control bar, wires the buttons, restores dialog, refresh and title state, reads
     * the autoplay extra, then either starts a playlist load or builds the playlist from
     * resources. When the manager is already busy, only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showingTrackInfo;
        boolean getTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526650_activity_title);

        // Inflates the control bar into the stub; setInflatedId(NO_ID) leaves the inflated root
        // with the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button lookups keep any field already set, then each found button routes its clicks
        // to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter content changes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; later recreations of the same instance keep the value.
        if (appId == -1) {
            appId = AppHelper.getAppId(this);
        }

        // Restores dialog fields, title, refresh state and expandability. A non-null pendingItem
        // means a lookup was running, which forces an immediate playlist refresh further down.
        if (savedInstanceState != null) {
            // Restore UI state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            // LastBad7Html is the key onSaveInstanceState uses for lastBadUrl, so both sides must
            // keep the same string.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title before any service connects.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
            getTrackInfo = false;
        }

        // A missing AutoPlayTrack extra yields -1, meaning no autoplay.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is not loading or expanding, this screen starts the work itself;
        // otherwise only the refresh flag and spinner are restored, and the running job reports to
        // PlaylistManagerReceiver.
        if (!Audio526650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio526650_track_types,
                R.array.Audio526650_track_files);

            // Expandable playlists come from a file via loadPlaylist; others are built at once
            // from the resource arrays.
            if (playlistExpandable) {
                refreshActionPending = true;

                // Load playlist - will configure the player when done.
                long maxAge;
                // The one-day limit is 24 * 3600 * 1000 = 86,400,000 ms; it drops to 0 when a
                // track info dialog was showing or a lookup was running before recreation.
                if (showingTrackInfo || getTrackInfo) {
                    // Force refresh right away.
                    maxAge = 0;
                } else {
                    // Refresh if over 1 day old.
                    maxAge = 24 * 3600 * 1000;
                }

                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Construct pinned items playlist.
                Playlist.Builder pinnedPlaylistBuilder = new Playlist.Builder(this);
                // Uses the same name, load mode, saved modes and controller class as
                // expandPlaylist, so the two paths build equivalent playlists.
                pinnedPlaylistBuilder.name = "Audio526650/playlist_967578_739462_526650";
                Playlist.Builder playlistBuilder = pinnedPlaylistBuilder.setResources(
                    this,
                    R.array.Audio526650_track_files,
                    R.array.Audio526650_track_titles,
                    R.array.Audio526650_track_descriptions,
                    R.array.Audio526650_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.controllerClass = getClass().getName();

                playlist = playlistBuilder.build();

                // The playlist exists now, so the adapter is created at once; autoplay waits in
                // refreshList or onServiceConnected until the service is bound.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio526650_track_types,
                    R.array.Audio526650_track_files);

                refreshActionPending = playlistExpandable;
            }

            // Already in progress - keep the spinner going.
            if (Audio526650_PlaylistManager.isExpanding(this)) {
                // Keeps the refresh spinner going for an expansion already running in the manager.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no contrast color is known yet, so applyThemeColors takes colors from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Terminate any pending AsyncTasks.

        if (pendingTask != null) {
            // Cancelling with interruption lets a running lookup stop; the item is forgotten too.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // A blink started for a paused track would go on ticking, holding this screen.
        blinkTimer.stop();
        // Only here is audioService dropped; onStop leaves it set.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each time the screen leaves the foreground the list row, player state and current track
        // are written, so refreshList can restore the row later.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps state across recreation; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects to both services and registers three receivers. Each step is skipped when already
     * done, so repeated calls neither bind twice nor register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        // Connect with audio service, or start it up if needed.
        if (!playbackBound && !playbackBinding) {
            // Set before bindService so that a second onStart or playTrack does not bind again
            // before onServiceConnected runs.
            playbackBinding = true;
            // The START action and player type 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.TalleTra.Song.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Set from the bind on, so that onStop also undoes a bind still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach audio state receiver when view starts.
        if (audioReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the
            // playback service, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.broadcast.STATE_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Ringtone-set and error broadcasts; SetRingtoneReceiver takes them without acting on
            // them.
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalleTra.Song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, failed load, save, expand and error results from the playlist manager, handled
            // by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever audioService holds now; with none, they show the
        // no-track state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Finishes a sound request after the storage permission prompt: for any of the three sound
     * codes, a grant calls setRingtone with the stored position, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                // Need file access permission for ringtone and notification sounds.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The request code picks the ringtone type.
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                // Need file access permission for ringtone and notification sounds.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                // Need file access permission for ringtone and notification sounds.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared in every case, granted or not, so onActivityResult cannot
        // replay it.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Returns from the system write-settings screen. If access is now granted, the request stored
     * before leaving is replayed through requestSoundSetting, which may still ask for storage
     * permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
            {
                // Figure out if we got the permissions for ringtone configuration.
                if (canWriteSettings()) {
                    // Go back to doing whatever we were doing.
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        requestSoundSetting(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        // The superclass sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes everything onCreate reads back: the lookup item, last failed URL, dialog state and
     * fields, scroll offset, refresh state, expandability and title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Preserve ongoing AsyncTask state.
        if (pendingItem != null) {
            // Stored only when a lookup is running; onCreate reads its absence as no lookup.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Preserve metadata lookup state.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // Preserve any outstanding dialogs.

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is stored only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under StartProgressWhenActionReady, NeedRefreshAction and PlaylistIsExpandable,
        // the keys onCreate reads.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the stopped state, an expandable playlist picks up from the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit
     * (86,400,000 ms), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reload();

            PlaylistStatus status = Audio526650_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, refreshing it if over 1 day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Record the list position (based on the item closest to the top of the list),
     * the player state and the current track.
     */
    private void savePlaybackState() {
        int previousFirst = 0;
        if (layoutManager != null) {
            previousFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored instead
            // so refreshList scrolls to the top.
            if (previousFirst == -1) {
                previousFirst = 0;
            }

            // getPreferences uses a file private to this activity, separate from the getPrefs file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", previousFirst);

                    if (playlist != null) {
                        // The player state is stored by enum name; the current index can be -1
                        // when no track is current.
                        editor.putString("playerState", playlist.playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save to disk.
        if (playlistExpandable && !Audio526650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync loop checks isCancelled on each item, so cancelling here stops it reading the
        // cache service that is about to be unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Checking playbackBinding too means a bind still waiting for its callback is undone as
        // well.
        if (playbackBound || playbackBinding) {
            unbindService(playbackConnection);

            playbackBound = false;
            playbackBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which only reschedules while
        // seekBar is set.
        titleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a later onCreateOptionsMenu does not restart the
        // spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check proper shuffle menu option.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                final int shuffleId;
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Check proper repeat menu option.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final int repeatId;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF and any mode not listed check repeat-off.
                switch (repeatMode) {
                    case OFF:
                    default: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static String getEventName() {
        // Lower-casing "Audio" yields the constant "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the options menu: the share item is pinned to the toolbar or removed, and the refresh
     * item stays only when refreshActionPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionPending) {
            // Remembering the item lets startRefreshSpinner and stopRefreshSpinner reach it later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner start asked for before the menu existed is carried out now that
            // refreshItem is set.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles menu actions; anything reported unhandled, including both shuffle entries and repeat
     * entries without a playlist, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls so the current track is the top row; with no playlist or no current
                // track, a toast explains instead.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving first stores the visible row, so refreshList can scroll back to it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // With no playlist, repeat entries are reported unhandled and go to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Share text is the service's now-playing text plus a URL item's address when the
            // service has something loaded; otherwise the text for the list's current item;
            // otherwise a generic line with the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        // A space separates the title text from the URL only when there is title
                        // text.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }

                String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, AppHelper.getAppName(this, appId))
                    : nowPlayingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            // Shuffle entries apply the mode but report unhandled, so the superclass still
            // receives them.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is asked of the service object and sent back to its own
                    // class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the indicator,
     * stores the mode by name and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String toastMessage)
    {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list; switching to SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's list too unless it holds the same items as ours.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.matches(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored in the fixed getPrefs file, so the mode survives restarts and is read back by
        // getSavedShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu path passes null, so only the indicator buttons produce a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat on the service and on the playlist, updates the indicator and stores the mode;
     * unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager to write the playlist to the JSON file. The playlist object is
     * placed with setCurrentPlaylist before the service starts; the intent itself carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.TalleTra.Song.Audio526650.PlaylistManager.action.SAVE",
            null,
            this,
            Audio526650_PlaylistManager.class);
        saveIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");
        Audio526650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the JSON file with maxAgeMillis as the age limit; the outcome comes
     * back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
            "com.TalleTra.Song.Audio526650.PlaylistManager.action.LOAD",
            null,
            this,
            Audio526650_PlaylistManager.class);

        loadIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");
        loadIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Dispatches a context menu choice by group id and reads the list position from the item id.
     * Unknown groups go to the superclass; groups that break out of the switch still return true
     * at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case CONTEXT_MENU_RINGTONE: {
                    // Attempt to set the ringtone.
                    if (showRingtoneOption) {
                        // With write-settings access the request goes straight on to the storage
                        // check; without it the user is first sent to the system settings screen,
                        // and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            // The position travels as pendingPosition until a permission result
                            // or onActivityResult finishes the job.
                            requestSoundSetting(
                                REQUEST_PERMISSION_SET_RINGTONE,  // pendingRequestCode
                                position);                          // pendingPosition
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSION_SET_RINGTONE,  // pendingRequestCode
                                position);                          // pendingPosition
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    // Attempt to set the alarm sound.
                    if (showAlarmOption) {
                        // Same flow as the ringtone entry, with the alarm request code.
                        if (canWriteSettings()) {
                            requestSoundSetting(
                                REQUEST_PERMISSION_SET_ALARM_SOUND,
                                position);
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSION_SET_ALARM_SOUND,
                                position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    // Attempt to set the notification sound.
                    if (showNotificationOption) {
                        // Same flow as the ringtone entry, with the notification request code.
                        if (canWriteSettings()) {
                            requestSoundSetting(
                                REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
                                position);
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
                                position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    Intent intent = null;

                    // A missing playlist or item shows a toast; the case then breaks and still
                    // reports the item handled.
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = nowPlayingText(audioItem);

                                // An item with no usable text is shared as a generic line with the
                                // app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_PLAY:
                // Both play groups play the tapped position and report it handled.
                case CONTEXT_MENU_PLAY_IF_PLAYLIST: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                // Pause applies only when the service plays this playlist and the position is its
                // current track; otherwise nothing is sent.
                case CONTEXT_MENU_PAUSE: {
                    boolean musicPlaying;
                    if ((audioService != null) && (playlist != null)) {
                        musicPlaying = (playlist.isSameAs(audioService.getPlaylist())) &&
                                        playlist.isCurrent(position);
                        if (musicPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                            startService(pauseIntent);

                            return true;
                        }
                    }
                    break;
                }
                // Stop uses the same check as pause before sending the service's stop action.
                case CONTEXT_MENU_STOP: {
                    boolean musicPlaying;
                    if ((audioService != null) && (playlist != null)) {
                        musicPlaying = (playlist.isSameAs(audioService.getPlaylist())) &&
                                        playlist.isCurrent(position);
                        if (musicPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                            startService(stopIntent);

                            return true;
                        }
                    }

                    break;
                }
                // Rewinds the item: if it is the track playing, the service also seeks to 0.
                // Either way the item's cache progress goes to 0 when the cache service is bound,
                // and the list redraws to show it.
                case CONTEXT_MENU_RESET: {
                    boolean musicPlaying;
                    boolean resetCache = false;
                    if ((audioService != null) && (playlist != null)) {
                        musicPlaying = (playlist.isSameAs(audioService.getPlaylist())) &&
                                        playlist.isCurrent(position);
                        if (musicPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            resetCache = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            resetCache = true;
                        }

                        // Reset list item view progress back to 0.
                        if (resetCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }

                    break;
                }
                // Downloads the item into the cache and plays it when done. A PendingIntent for
                // the playback service's PLAY action, carrying track index, player type, playlist
                // id, manager prefix and title, rides along with the download request.
                case CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // When downloading is complete, start playing the item.
                            int requestId = IdGenerator.next();

                            Playlist p = playlist;

                            String itemTitle = audioItem.title;

                            Intent audioIntent = new Intent(
                                "com.TalleTra.Song.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                            audioIntent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                audioIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", p.id);
                            }

                            audioIntent.putExtra(
                                "com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526650_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                audioIntent.putExtra("com.TalleTra.Song.extra.TITLE", itemTitle);
                            }

                            // A PendingIntent for reloading the playlist JSON is attached under
                            // its own request id.
                            Intent loadIntent = Audio526650_PlaylistManager.createLoadIntent(this, "Audio526650_playlist.json");
                            PendingIntent playlistIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);

                            audioIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                            PendingIntent pending = PendingIntent.getService(this, requestId, audioIntent, 0);
                            // A null PendingIntent shows an error toast and nothing is queued.
                            if (pending == null) {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                                return true;
                            }

                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes as a DOWNLOAD intent carrying the
                            // PendingIntent as an extra.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                    audioItem.uri,
                                    false,
                                    true,      // autoPlay
                                    pending);  // autoPlayIntent
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.TalleTra.Song.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT", pending);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                    break;
                }
                // Plain download without autoplay; live streams and items that are not
                // downloadable are skipped.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);

                                    return true;
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.TalleTra.Song.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    downloadIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", false);

                                    startService(downloadIntent);

                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);

                                return true;
                            }
                        }
                    }

                    break;
                }
                // Removes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);

                                return true;
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.TalleTra.Song.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                deleteIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);

                                return true;
                            }
                        }
                    }

                    break;
                }
                // Storing pendingItem and showing the progress dialog is what starts the lookup,
                // since onPrepareDialog for that dialog launches the task.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control button clicks. Play and pause go to the service as intents; prev and next
     * drive the service when it plays this playlist, otherwise they only move the list's current
     * index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist each time, then plays the playlist's current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, stepping is left to the service.
                if (isCurrentPlaylistActive()) {
                    Intent previousIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not from the playlist field, so the indicator and
                // preferences stay the source of truth.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Enable shuffle mode.
                    setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    // Disable shuffle mode.
                    setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (mode) {
                    case OFF: {
                        // Off -> single-track repeat.
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        // Single track repeat -> whole list repeating.
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        // List repeat -> Off.
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called to create the context menu for an item inside of the list.
     *
     * @param menu Newly constructed context menu.
     * @param position Position in the list of the item that was tapped.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    int position)
    {
        // No menu is shown without a playlist or for an index the playlist rejects.
        if (playlist == null) {
            return;
        }

        // If not a valid position, don't show a menu.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Retrieve details about the item that was tapped upon.
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Each entry uses its action as group id and the position as item id, which
            // onContextItemSelected decodes; the track info entry appears only when the item
            // exists.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone service, while notification and alarm sounds do
        // not.
        if (showRingtoneOption && hasPhoneService()) {
            // Add ringtone option only if we can set the ringtone.
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that track at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds each managed dialog the first time it is shown; onPrepareDialog fills the content
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing the info dialog clear trackInfoShowing, so it
                            // is not saved as open.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets the item, so a
                // later recreation does not restart it; without a task nothing is cleared.
                prog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);

                                // Clear the task and item references.
                                pendingTask = null;
                                pendingItem = null;

                                // Dismiss the dialog now.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = prog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the dialogs before each showing. For track info, each optional field hides its
     * heading, divider and text when empty; for the progress dialog, this is where the lookup
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Set dialog content each time before the dialog becomes visible.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        View heading;
                        View line;
                        TextView text;

                        TextView name = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (name != null) {
                            String title;
                            // A missing or empty title falls back to the no-title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            name.setText(title);
                        }

                        // Artist, album, year, stream details and description all follow this
                        // pattern: visible with text when non-empty, otherwise all three views are
                        // GONE.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // Restore saved scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out, when the content is tall enough to scroll to the saved
                                    // offset.
                                    scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Starts a lookup for pendingItem: live streams query stream metadata unless the URL
            // last failed, assets read the packaged file, and other items use a download task.
            // With no item, the dialog is removed.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose last lookup returned nothing is not queried again.
                        // The dialog shows the item's own title and description with
                        // LiveInfo.empty() instead.
                        if (isNewBadUrl(audioItem.uri)) {
                            // Re-stored so the item survives recreation while the metadata request
                            // runs.
                            pendingItem = audioItem;

                            MetadataLoaderCallback metadataListener = new MetadataLoaderCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // An error only shows a toast.
                                    Toast.makeText(Audio526650.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onComplete(LiveInfo fullInfo) {
                                    if (fullInfo == null) {
                                        // Don't look up this stream again while it keeps failing.
                                        lastBadUrl = audioItem.uri;
                                    }
                                    // A null result still shows the dialog, with the item's title
                                    // and description only.
                                    showTrackInfo(audioItem, fullInfo);
                                }
                            };

                            // Kick off an AsyncTask task in the background to get the stream info.
                            MetadataLoader loader = new MetadataLoader(metadataListener);

                            // Save as pending task to allow cancellation.
                            pendingTask = loader;

                            loader.execute(audioItem.uri);
                        } else {
                            // Show already-known track information.
                            showTrackInfo(audioItem, LiveInfo.empty());
                        }

                        break;
                    }

                    pendingItem = audioItem;

                    // On completion the task and item are cleared, the progress dialog is
                    // dismissed and the info dialog shown. An empty title falls back to the item
                    // title; a null info leaves artist, album and year null.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onComplete(TrackInfo info) {
                            String title = info != null ? info.getTitle() : null, artist = info != null ? info.getArtist() : null, album = info != null ? info.getAlbum() : null, year = info != null ? info.getYear() : null;
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            if ((title != null) && (title.length() > 0)) {
                                trackInfoTitle = title;
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            // Stream details are blank for tracks that are not live streams.
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            trackInfoShowing = true;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Kick off an AsyncTask task in the background to get the track info.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);

                        pendingTask = assetTask;

                        // Asset path: a non-empty audio folder of the playlist is prefixed.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        try {
                            String path = audioItem.uri;
                            // A dialog restored after a rotation can come before the playlist.
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clear the task reference.
                            pendingTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Fall back to the information held by the item itself.
                                            fillTrackInfo(audioItem, LiveInfo.empty());
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(infoListener);

                        pendingTask = downloadTask;

                        downloadTask.execute(audioItem.uri);
                    }
                } else {
                    // Nothing to look up - dismiss the dialog now.
                    if (handler != null) {
                        // The removal is posted to run after showDialog has returned.
                        handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads the mode name from getPrefs, SEQUENTIAL when absent; a stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // valueOf returns a constant or throws, so these fallbacks apply only when getPrefs yields
        // null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * One fixed file name, shared by every instance of this screen, so modes persist across
     * launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalleTra.Song.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526650_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when a service is known, a playlist exists and the service's playlist isSameAs it;
     * most control updates and the whole AudioServiceReceiver depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the manager a new empty playlist carrying the saved modes, then asks it to expand the
     * track resources into it and save the result. The spinner runs until PLAYLIST_EXPANDED or an
     * expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.TalleTra.Song.Audio526650.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio526650_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio526650/playlist_967578_739462_526650";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.controllerClass = getClass().getName();

        // The playlist is placed before startService is called.
        Audio526650_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526650_track_files);
        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526650_track_titles);
        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526650_track_descriptions);
        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526650_track_types);
        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");
        expandIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Write-settings access is a runtime grant from Android M (API 23) on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE; a device
     * reporting PHONE_TYPE_NONE gets no ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the title in statusText even when the view cannot be found, so the title is still
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up lazily; until setCurrentTime first runs, the blink timer and stopBlinking
     * see a null view and skip it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Used when playback stops: the seek bar is looked up if needed, reset to 0 and the time shows
     * 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the control bar. When the service plays this playlist, the seek bar is enabled,
     * sized and positioned, wired for user seeks and polled while playing; otherwise everything
     * returns to the no-track state and the list redraws.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh each time, since onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title is showing yet or the
                    // no-track placeholder is; a title restored from the bundle or set by a
                    // receiver is kept.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        // Values returned by service were wrong.
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTime(durationText);
                    } else {
                        setTotalTime("0:00");
                    }

                    // The once-a-second loop then continues through progressUpdater.
                    if (audioService.isPlaying()) {
                        // Wait one second, then update again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set on every refresh. Only user drags count; they seek only while this playlist
                // is active, and the time label follows the drag whenever a service is known.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar bar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    String text = TimeFormatter.format(progress);
                                    setCurrentTime(text);
                                }
                            }
                        }
                    }
                );

                // Change playback state depending on what we're doing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The no-track state also stops any blinking and redraws the list so no row shows
                // as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Given an item, produce a combined text that makes sense for
     * sharing or supplying as input to another app.
     *
     * @return A user-friendly text representing the track.
     */
    private String nowPlayingText(AudioItem item) {
        // Builds text for sharing: the title with artist, album and year in parentheses where
        // present, then a URL item's address; with no title, the address alone.
        String nowPlayingText = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only album "B" gives "Song (B)"; no extras gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = itemTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += itemArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += itemAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += itemYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = itemTitle;
                }
                // URL items get their address appended after a space.
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the address is used; with neither, the format string gets an
                // empty argument.
                itemTitle = item.uri;
                if ((itemTitle != null) && (itemTitle.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string before it is returned.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void fillTrackInfo(AudioItem itemInfo, LiveInfo fullInfo) {
        String text;

        // The comparison is by reference against what LiveInfo.empty() returns. A null result or
        // that value shows only the item's title and description, and all other fields are
        // blanked.
        if ((fullInfo != null) && (fullInfo != LiveInfo.empty())) {
            // The system line separator joins the stream description and the status lines.
            String newline = System.getProperty("line.separator");

            if (fullInfo.getDescription().length() > 0) {
                // A non-empty stream description follows the item title after one blank line.
                trackInfoTitle = itemInfo.title + newline + newline + fullInfo.getDescription();
            } else {
                trackInfoTitle = itemInfo.title;
            }

            String streamStatus;
            // Any nonzero online value reads as online.
            if (fullInfo.online != 0) {
                streamStatus = getString(R.string.metadata_status_online);
            } else {
                streamStatus = getString(R.string.metadata_status_offline);
            }

            // One line each: online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            text = streamStatus + newline +
                getString(
                        R.string.metadata_current_listeners,
                        fullInfo.currentListeners,
                        fullInfo.uniqueListeners) + newline +
                getString(
                        R.string.metadata_peak_listeners,
                        fullInfo.peakListeners) + newline +
                getString(
                        R.string.metadata_max_listeners,
                        fullInfo.maxListeners) + newline +
                getString(
                    R.string.metadata_bitrate, fullInfo.bitrate);
        } else {
            trackInfoTitle = itemInfo.title;
            text = "";
        }

        // All stream details go into the shoutcast field; artist, album and year are blanked.
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemInfo.description;
    }

    /**
     * Clears the pending lookup at once, then on the main handler swaps the progress dialog for
     * the info dialog filled from the item and the stream info.
     */
    private void showTrackInfo(final AudioItem itemInfo,
                               final LiveInfo fullInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss the dialog now.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Set the dialog text now that we got it.
                        fillTrackInfo(itemInfo, fullInfo);
                        trackInfoScrollY = 0;

                        trackInfoShowing = true;

                        showDialog(DIALOG_TRACK_INFO);

                    }
                }
            );
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it with tintColor; SHUFFLE only changes
     * the tint to accentColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    // Shuffle is off.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // Shuffle is on.
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the single-track icon and other modes the plain repeat icon. The final
     * SRC_IN filter with the tint or accent color replaces the primary-color filter set for
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int textColor;
            switch (mode) {
                case OFF: {
                    // Repeat is off.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    textColor = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    // Single-track repeat is on.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    textColor = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    // List repeat is on.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    textColor = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors playback service broadcasts onto the controls, but only while the service plays this
     * screen's playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String title;
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                // Don't keep tracking things if the current playlist is not active.
                return;
            }

            if ("com.TalleTra.Song.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("com.TalleTra.Song.extra.STATE");
                // The STATE extra must hold the exact name of a PlayerState constant for valueOf.
                AudioService.PlayerState asyncState = AudioService.PlayerState.valueOf(stringState);
                switch (asyncState)
                {
                    // Preparing shows the pause button, stops blinking and resets the time while
                    // the track loads.
                    case Preparing:
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title display now that the track is stopped.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the control bar, which also restarts the progress loop.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time until another state stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking time display.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update playlist view to show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TalleTra.Song.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the seek bar to 0.
                    int pos = intent.getIntExtra("com.TalleTra.Song.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String formattedTime = TimeFormatter.format(pos);
                    setCurrentTime(formattedTime);
                }
            } else if ("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.TalleTra.Song.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a text arriving while the service
                // is stopped is blanked unless the placeholder is showing.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlayerState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    // Don't show the title for a stopped track.
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.TalleTra.Song.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.TalleTra.Song.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the title; a null message changes nothing.
                String message = intent.getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist replaces the screen's, gets the
     * saved modes, is synced with the service and shown; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String status;
            String action = intent.getAction();

            if ("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playChanged;

                // Check if the service's list is the same as the active list.
                playChanged = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Compared against the old playlist, before it is replaced below; a service
                    // with no playlist counts as unchanged.
                    if ((servicePlaylist == null) ||
                        servicePlaylist.isSameAs(playlist))
                    {
                        playChanged = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio526650_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing keeps the service's current track in the new playlist before the
                    // list is redrawn.
                    syncServicePlaylistWith(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A freshly loaded playlist is written back to the file at once.
                    savePlaylist();

                    // playChanged starts true and becomes false only inside the audioService null
                    // check, so audioService is non-null here.
                    if (!playChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the control bar for the new playlist, then restores the blink for a
                    // paused service.
                    refreshPlaybackUi();

                    // Start blinking the "currently playing" time display if currently paused.
                    if ((audioService != null) &&
                        isCurrentPlaylistActive() &&
                        (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlinking();
                    }
                }
            } else if ("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist now that we know we can't load the saved file.
                expandPlaylist();
            } else if ("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playChanged;

                // Check if the service's list is the same as the active list.
                playChanged = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                        servicePlaylist.isSameAs(playlist))
                    {
                        playChanged = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio526650_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylistWith(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (!playChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            } else if ("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.TalleTra.Song.Audio526650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing; only ERROR_EXPANDING affects the screen, by
                // stopping the spinner, while load and save errors are ignored.
                status = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default: {
                            return;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
        }

        return typeName;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back
     * presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes the stored request, and declining or cancelling clears it.
     */
    private void requestWriteSettings(int requestCode,
                                      int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        showPermissionDialog(
            getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Ok button. Open the system screen to grant the setting.
                                Intent resultData = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page of this app's own
                                // package.
                                Uri uri = Uri.parse("package:com.TalleTra.Song");
                                resultData.setData(uri);
                                Audio526650.this.startActivityForResult(
                                    resultData,
                                    REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            // Any button other than the positive one counts as declining.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // User declined, so don't do anything.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User canceled, so don't do anything.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
            );
    }

    /**
     * Sets the sound at once when storage write permission is held. Otherwise it asks for
     * permission, with an explanation dialog first when Android advises one, and
     * onRequestPermissionsResult finishes with the stored position.
     */
    private void requestSoundSetting(int requestCode,
                                     int position)
    {
        int ringtoneType;
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        // Check if we have permission to write to external storage.
        if (ContextCompat.checkSelfPermission(
                Audio526650.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // Explain to the user why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                     Audio526650.this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Ok button. Proceed with storage permission request.
                                            ActivityCompat.requestPermissions(
                                                Audio526650.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio526650.this.pendingRequestCode);
                                            break;
                                        }
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            // User declined, so don't do anything.
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                        }
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // User canceled, so don't do anything.
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                }
                            }
                        );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    Audio526650.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                }
                case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                }
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                }
                default: {
                    ringtoneType = -1;
                    break;
                }
            }

            if (ringtoneType != -1) {
                setRingtone(position, ringtoneType);
            }

            // Reset pending action once it is handled.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color,
                                        int contrastBg) {
        // A suitable "swatch" color has been extracted from toolbar artwork.
        // Apply it to the controls' background so that it blends with the toolbar.
        if (color != -1) {
            // -1 means no swatch was found; the background is left as is and only the text colors
            // are recalculated.
            toolbarSwatchColor = color;

            LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(contrastBg);
    }

    /**
     * contrastColor -1 takes the toolbar theme's text color as accent, keeping the old accent if
     * the theme attribute is missing; any other value becomes the accent directly. The tint is
     * derived from the accent through that theme, or equals the accent.
     */
    private void applyThemeColors(int contrastColor) {
        // Set the text colors.
        if (contrastColor == -1) {
            int color;
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // Use the theme swatch color.
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = contrastColor;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getIndicatorColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        // Play, pause, prev, next and the three labels get the accent; the shuffle and repeat
        // indicators get the tint.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks before handing the item to SetRingtoneService: external storage mounted, playlist
     * present, index valid, not a live stream and, for ringtones, a phone service. Each failure
     * shows its own toast.
     */
    private void setRingtone(int index,
                             int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem targetItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    targetItem = playlist.getItem(index);
                } else {
                    targetItem = null;
                }

                if (targetItem != null) {
                    if (targetItem.type.isLiveStream()) {
                        Toast.makeText(
                            Audio526650.this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Tell user that this device can't set a ringtone.
                        Toast.makeText(
                            Audio526650.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(
                            Audio526650.this,
                            SetRingtoneService.class);
                        // The service receives the item, the playlist's audio folder and the sound
                        // type.
                        serviceIntent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_ITEM", targetItem);
                        serviceIntent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("com.TalleTra.Song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                        Audio526650.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Audio526650.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                Audio526650.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for null or for the URL that last returned no metadata; while lastBadUrl is null every
     * non-null URL counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * cached path for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) &&
               (path != null) &&
               (path.length() > 0) &&
               new File(cacheService.getCachedPath(path)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs syncCache on a background thread, then on the main thread redraws the list if any item
     * state changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the activity's fields directly.
         */
        Audio526650 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            return syncCache();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Bring the cache states of the playlist's items in line with the
         * cached files and the current playback.
         */
        public boolean syncCache() {
            // Walks every playlist item and corrects its cache entry: pins, downloaded states,
            // queued downloads and playing states. Returns true if anything was changed.
            boolean changed = false;

            Playlist p = activity.playlist;

            if ((p != null) && (activity.cacheService != null)) {
                // Being on Wi-Fi decides whether cached files count as kept; being online decides
                // whether queued downloads resume.
                boolean savesAllowed = NetworkUtils.isWifi();
                boolean downloadsAllowed = NetworkUtils.isOnline();

                // Something is playing?
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item is used so no list
                    // item matches as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int limit = activity.playlist.size();
                    for (int index = 0; index < limit && !isCancelled(); ++index) {
                        AudioItem playItem = activity.playlist.getItem(index);
                        if (playItem != null) {
                            String url = playItem.uri;

                            boolean isCurrentItem = playItem.matches(playingItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned item loses its pin when not on Wi-Fi or when its file
                                // is gone.
                                if (cacheItem.pinned) {
                                    // Verify that the cached file is actually there.
                                    if (!(savesAllowed && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savesAllowed && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading again when online, unless they
                                // are live streams or not downloadable.
                                if (downloadsAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Resume queued downloads.
                                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           (!samePlaylist || !isCurrentItem))
                                {
                                    // The item isn't the one being played any more.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // If something is playing from this position, show its state.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, itemState);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Nothing is playing.
                    int limit = activity.playlist.size();
                    for (int index = 0; index < limit && !isCancelled(); ++index) {
                        AudioItem playItem = activity.playlist.getItem(index);
                        if (playItem != null) {
                            String url = playItem.uri;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (savesAllowed && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (savesAllowed && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }
    }

    private void syncServicePlaylistWith(Playlist newPlaylist) {
        // Keeps the service's current track when the service gets a new playlist: the matching
        // index is looked up in newPlaylist, the service's player state is copied in, and
        // newPlaylist is handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                // The check is against the field playlist, which the callers have already set to
                // newPlaylist. When the service still shares that object, the index mapping is skipped and only the
                // state copy below applies. Otherwise a non-matching service list is left alone,
                // and newPlaylist is not handed to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // If the service's current index doesn't refer to the track being played,
                    // look the played track up in the new list.
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Example: the service's current item may be at index 4 of its old
                            // list but index 2 here; indexOf finds it, else indexOfUri matches by
                            // address, else -1 leaves newPlaylist's index unchanged.
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Keep the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, so it receives newPlaylist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh action view, which shows the spinner, when the item exists; otherwise
     * sets refreshSpinning so onCreateOptionsMenu starts it later.
     */
    protected void startRefreshSpinner() {
        boolean needPendingStart;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            needPendingStart = false;
        } else {
            // The action isn't ready yet, so start the spinner once it appears.
            needPendingStart = true;
        }

        refreshSpinning = needPendingStart;
    }

    /**
     * Collapses the action view if present and always clears refreshSpinning.
     */
    protected void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Attaches or updates the adapter and scrolls to the saved row, then runs any autoplay request
     * once a service is known. Autoplay starts only when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
        SharedPreferences prefs;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity fills each of the first three parameters; it implements both adapter
            // listener interfaces.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio526650);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaybackState; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same playlist is not restarted, while one
                // paused on another playlist or fully stopped is.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the request runs at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            } else {
                // No autoplay request: return without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the index current, then, when the adapter has an item there and a service is known,
     * hands the service this playlist and sends a PLAY intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Nothing is sent when the adapter has no item at the index or no service is known.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            serviceIntent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // titleView is dropped so the next title update looks it up again.
            titleView = null;

            // After onStop unbinds, the same intent binds again; onServiceConnected then refreshes
            // the controls.
            if (!playbackBound) {
                playbackBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once and its text replaced for each
     * message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is true and this
     * playlist is active, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlaying = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                // Hide play button while playing.
                playButton.setVisibility(View.GONE);
            } else {
                // Show play button when not playing.
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                // Show pause button while playing.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button when not playing.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
