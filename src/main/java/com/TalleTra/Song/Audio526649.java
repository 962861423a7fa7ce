/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending action intents to a bound AudioService. It
 * follows the service through local broadcasts and a one-second progress runnable. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved through Audio526649_PlaylistManager; that manager's broadcasts replace the
 * playlist field and sync it into the service. onStart binds the player and cache services and
 * registers three receivers, and onStop undoes all of it. Track-info dialogs, status text and the
 * refresh spinner survive recreation through the instance bundle, and repeat and shuffle modes
 * persist in a private preferences file. Context-menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings and storage permission chain, share it, or
 * manage its cached download.
 */
package com.TalleTra.Song;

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
import android.text.format.DateUtils;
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

public class Audio526649 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys in the getAudioPreferences file. REPEAT_MODE holds a Playlist.RepeatMode name and
     * PLAYLIST_MODE holds a Playlist.ShuffleMode name. getRepeatMode and getShuffleMode read them
     * back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the parent screen.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * -1 means not looked up yet; onCreate fills it from AppHelper, and the share actions use it
     * to fall back to the app name when no track text is available.
     */
    int appId = -1;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; the service field
     * may still be non-null when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) kept across the write-settings screen and
     * the permission dialogs; -1 means nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with requestCode; both are
     * reset to -1 together once the request ends or is refused.
     */
    private int pendingTrack = -1;

    /**
     * These four flags gate the matching context-menu entries and are checked again when an entry
     * is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the playlist comes from Audio526649_PlaylistManager instead of being built directly;
     * saved in the bundle so a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track plays as soon as both a playlist and the service are available;
     * it is cleared after each autoplay attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation read at creation; stays -1 if no display was returned.
     */
    private int rotation = -1;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh action from the options menu; null until onCreateOptionsMenu runs or when the
     * menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * Last text given to setStatusText, kept even when the title view is missing so it can be
     * saved and compared later.
     */
    private String statusText;
    private TextView titleView;

    private boolean showShareAction = true;

    /**
     * Flipped by blinkTask on every run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;

    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private AudioService service;

    /**
     * Track index taken from the AutoPlayTrack intent extra; -1 means none. It is consumed once,
     * either in updatePlaylistView or when the service connects.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the
     * track-info callbacks use it to change dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * The track-info fields below feed dialog 2 in onPrepareDialog and are stored in the bundle so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info scroll view; onPrepareDialog posts a scroll to it
     * once the description is shown.
     */
    int scrollY;

    /**
     * The item whose information is being fetched for progress dialog 3. It is saved as
     * GettingTrackInfo so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress-dialog cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream whose live metadata failed; isNewBadUrl compares a stream uri with it to
     * decide whether the metadata is fetched again. It is restored from the bundle under
     * LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheController;
    private boolean cacheBound;
    /**
     * Reconciles cache states with the playlist; started on each cache-service connection and
     * cancelled in onStop.
     */
    private SyncCacheTask syncTask;

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected void setContentView()
    {

        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isToolbarEnabled()
    {

        return true;

    }

    @Override
    protected boolean isDetailActivity()
    {

        return false;

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {

        return false;

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {

        return getString(R.string.Audio526649_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {

        return "Audio";

    }

    @Override
    protected boolean isParentReachable()
    {

        // Delegates to the shared parentHelper with the "material" argument; the answer controls
        // whether the parent screen can be reached.
        return parentHelper.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray()
    {

        // Parent screen class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    public void onBackPressed()
    {

        super.onBackPressed();

    }

    /**
     * Reloads the ad into the same contentAdLayout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {

        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Wires up the controls and list, restores the saved UI state, reads the autoplay request, and
     * then gets a playlist in one of three ways: built directly, loaded through the manager, or
     * left to an already running manager job. A manager-produced playlist arrives later through
     * PlaylistManagerReceiver, so the playlist field can still be null when this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526649_activity_title);

        // The music controls live in a ViewStub; if inflating yields no view, the stub is hidden
        // so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on adapter
        // contents, which saves layout passes when tracks change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up once per instance; later calls keep the cached id.
        if (appId == -1)
        {
            appId = AppHelper.getAppId(this);
        }
        
        // This local shadows the field and is used only to pick the playlist's max age below. It
        // is true when the dialog was open or a fetch was pending, since a restored pendingItem
        // also sets it. The field itself keeps the saved dialog flag alone.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the last failed stream so isNewBadUrl keeps skipping its metadata fetch
            // after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushed straight into the title view so the previous text shows before the service
            // reconnects and updateControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here but recomputed below whenever the manager is not busy, so the saved
            // value matters only while a manager job is running.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfo = false;
        }

        // getIntExtra returns -1 when the extra is absent, which means no autoplay.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Always cleared here, so onCreate never asks for first-track autoplay.
        autoPlayFirst = false;

        // When the manager is idle, expandability is decided from the track type and file arrays.
        // Expandable playlists are requested from the manager, and others are built synchronously
        // from resources and shown at once. If the manager is already working, the activity only
        // waits for its broadcasts.
        if (!Audio526649_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526649_track_types, R.array.Audio526649_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Example: restored with the info dialog open, maxAge is 0; on a normal start it
                // is one day in milliseconds. Either value goes to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            }
            else
            {
                // The builder carries the saved shuffle and repeat modes and this class's name, so
                // the playlist keeps the user's modes and records which activity controls it.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio526649/playlist_967578_739462_526649";
                Playlist.Builder resourceBuilder = playlistBuilder.setResources(this, R.array.Audio526649_track_files, R.array.Audio526649_track_titles, R.array.Audio526649_track_descriptions, R.array.Audio526649_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.controllerClass = getClass().getName();
                // After building the playlist, updatePlaylistView attaches it to the list and may
                // start autoplay if the service is already bound.
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh start during a manager job, the flags are derived again; after recreation
            // the saved values from the bundle stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526649_track_types, R.array.Audio526649_track_files);
                needRefresh = playlistExpandable;
            }

            // If the running job is an expansion, the refresh spinner is shown, or marked as
            // wanted until the menu exists.
            if (Audio526649_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyControlColors to take the text color from the toolbar theme.
        applyControlColors(-1);

    }

    /**
     * Writes all track-info fields, the status text, the refresh flags and expandability. The
     * scroll offset is read live from the dialog only while it is showing, and otherwise the key
     * is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a fetch is pending; an absent key restores as null, which matches the
        // empty case.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                scrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // Stored even when no dialog is showing, so the next info dialog can still read them.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Reads the playback mode, then binds the player and cache services and registers the service,
     * ringtone and playlist receivers. The receivers are registered only when the field is null,
     * and onStop nulls them, so each start is paired with one registration. updateControls runs
     * last, so the controls reflect whatever service is already bound.
     */
    @Override
    protected void onStart()
    {

        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent serviceIntent = new Intent("com.TalleTra.Song.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Set from the bind on, so that onStop also undoes a bind still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Action filter for the player service's state, now-playing text, position, track and
        // error broadcasts, delivered only through the local broadcast manager.
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.broadcast.STATE_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalleTra.Song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar, times and buttons even before the service connects; with no
        // service, they show the no-track state.
        updateControls();

    }

    @Override
    protected void onResume()
    {

        super.onResume();

    }

    /**
     * Only expandable playlists react here, and the ad is reloaded first. EXPANDED status triggers
     * a new expansion, SAVED triggers a load accepting files up to a day old, and any other status
     * leaves things as they are.
     */
    @Override
    protected void onRestart()
    {

        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reload();

            PlaylistStatus status = Audio526649_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Persists the list scroll position while the activity is still visible, so updatePlaylistView
     * can scroll back to it.
     */
    @Override
    protected void onPause()
    {

        super.onPause();

        saveListState();

        // Cleared here after onRetainCustomNonConfigurationInstance has set it during a
        // configuration change.
        retainingConfig = false;

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters every receiver, and drops cached views. The order keeps
     * the save ahead of the unbinding; all of these are undone again by the next onStart.
     */
    @Override
    protected void onStop()
    {

        super.onStop();

        if (playlistExpandable && !Audio526649_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // cancel(true) makes the loop in doInBackground stop at its next isCancelled check, and
        // onPostExecute skips the list redraw.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending is undone as well. Both flags are cleared so onStart binds afresh.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // seekBar and titleView are looked up again on the next use, so the views from the next
        // layout are used after the activity restarts.
        titleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a spinner is not restarted by a later
        // onCreateOptionsMenu.
        stopRefreshProgress();

    }

    /**
     * Cancels any running info fetch and drops its item, so no dialog callback fires after the
     * activity is gone. The service reference is cleared before the base class finishes.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // A blink started for a paused track would go on ticking, holding this screen.
        blinkTimer.stop();

        service = null;
        super.onDestroy();
    }

    /**
     * A color of -1 means use the toolbar theme's text color; if the theme attribute does not
     * resolve, primaryColor keeps its earlier value. Transport buttons and time labels are tinted
     * with primaryColor. The shuffle and repeat indicators get indicatorColor, derived from the
     * theme and primaryColor, until their own update methods retint them by mode.
     */
    private void applyControlColors(int color)
    {

        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));

                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // Starts equal to primaryColor, so indicators still get a tint when the theme attribute is
        // missing.
        indicatorColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the text color
     * is passed on to the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {

        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // When textColor is -1, this falls back to the theme color, as onCreate does.
        applyControlColors(textColor);

    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Removes the share and refresh actions when they do not apply. A refresh spinner that was
     * requested before this menu existed is started here, now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh entry stays in the menu, so
        // startRefreshProgress and stopRefreshProgress can safely skip it otherwise.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * Stop, go-to-current, share and refresh are always consumed here. The repeat entries are
     * consumed only when a playlist exists. The shuffle entries change the mode but leave handled
     * false, so the item is also passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:

                // Without a bound service the stop entry does nothing but is still reported as
                // handled.
                if (service != null)
                {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }

                handled = true;
                break;
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            // Scrolls the current track to the top of the list; with no current index, a toast
            // says there is none.
            case R.id.goto_current_track:

                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            // Share text comes from the live service when it has a track loaded, using the
            // now-playing text plus the item's uri for url items. Otherwise it comes from the
            // playlist's current item through getShareText. If the text is empty, the app name is
            // shared instead.
            case R.id.share:

                String shareText = "";
                if (service != null && service.isLoaded())
                {
                    String title = service.getNowPlayingText();

                    // The no_track placeholder is not shared as a title, so an idle service adds
                    // only the uri, if any.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        shareText = getShareText(audioItem);
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                
                handled = true;
                break;
            // Saves the scroll position before expanding, so the rebuilt list can return to it
            // through updatePlaylistView.
            case R.id.refresh:

                saveListState();

                expandPlaylist();

                handled = true;
                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }

    }

    /**
     * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress dialog
     * shown while that info is fetched. Both OK and cancel on dialog 2 clear showingTrackInfo, so
     * it is not restored on recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch (id)
        {
            case 2: 

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                showingTrackInfo = false;

                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {

                                showingTrackInfo = false;

                            }

                        });

                return dialogBuilder.create();

            case 3: 

                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item. removeDialog discards the managed instance, so the next
                        // showDialog(3) builds and prepares a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }

                    }

                });

                return prog;
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * For dialog 2, each info section's heading, line and text are shown only when their value is
     * non-empty. For dialog 3, preparing the dialog is what starts the fetch, so every
     * showDialog(3) begins a new lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title still shows the track_has_no_title text.
                        textView.setText((trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling earlier could be clamped to the old
                                // content height.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied to a final local so the callbacks keep the item even after pendingItem is
                // cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams show stream metadata instead of file tags. Metadata is fetched
                    // only when the uri differs from lastBadUrl; otherwise an empty LiveInfo gives
                    // just title and description.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadUrl(item.uri))
                        {
                            pendingItem = item;

                            MetadataLoaderCallback callback = new MetadataLoaderCallback()
                            {
                                @Override
                                public void onComplete(LiveInfo liveInfo)
                                {
                                    showLiveTrackInfo(item, liveInfo);
                                }

                                // Format and connection errors record the failing stream, so
                                // that isNewBadUrl skips the fetch for it next time. Any other
                                // code changes nothing but the message.
                                @Override
                                public void onError(String url, int code)
                                {
                                    if (code == MetadataLoader.ERROR_FORMAT || code == MetadataLoader.ERROR_CONNECTION)
                                    {
                                        lastBadUrl = url;
                                    }
                                    Toast.makeText(Audio526649.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };

                            // The loader is stored as trackInfoTask, so cancelling the dialog or
                            // destroying the activity can stop it.
                            MetadataLoader loader = new MetadataLoader(callback);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                        else
                        {
                            // Repeat request for a stream that just failed: the dialog opens at
                            // once with only the item's title and description.
                            showLiveTrackInfo(item, LiveInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // For file tracks, the callback clears the pending state and then posts
                        // the dialog swap to the handler. Tag values replace the fields when
                        // trackInfo is non-null; otherwise only the item's own title and
                        // description are shown.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onComplete(final TrackInfo trackInfo)
                            {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            if (trackInfo != null)
                                            {
                                                trackTitle = trackInfo.getTitle();
                                                trackArtist = trackInfo.getArtist();
                                                trackAlbum = trackInfo.getAlbum();
                                                trackYear = trackInfo.getYear();
                                            }
                                            else
                                            {
                                                trackTitle = item.title;
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                            }

                                            // File tracks never show stream statistics, so this
                                            // section is always emptied.
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            scrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are opened through the asset manager; every other
                        // non-stream item is fetched by uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;

                                // Example: audioFolder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder leaves the uri as the path.
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    path = audioFolder + "/" + path;
                                }

                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // An unreadable asset still ends in the info dialog, filled the
                                // same way as when no tags were found.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {

                                            removeDialog(3);

                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            scrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                        }

                                    });
                                }
                            }
                        }
                        else
                        {
                            DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(callback);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Reached when dialog 3 is prepared with no pending item, for example after
                    // the fetch was cancelled; the dialog is just removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }

    }

    /**
     * Request codes 1 to 3 are the sound types from checkStoragePermission; code 3 maps to
     * setSound type 4. The sound is set only when the first result is granted, and the pending
     * state is cleared afterwards in every case, even on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.requestCode = -1;
        pendingTrack = -1;

    }

    /**
     * Request 50 is the return from the system write-settings screen. If writing is now allowed
     * and a request is still pending, the storage check continues with the saved type and track;
     * otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.requestCode != -1 && pendingTrack != -1)
                {
                    checkStoragePermission(this.requestCode, pendingTrack);
                }
            }
            else
            {
                this.requestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Each control either sends an action to the service or, when the service is missing or plays
     * another playlist, acts on the local playlist only. Play, pause and stop do nothing without a
     * service. Previous and next move the local playlist cursor and redraw the list when the
     * service is not playing this playlist.
     */
    @Override
    public void onClick(View v)
    {

        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (service != null)
                {
                    // Hands this playlist to the service before asking it to play, so the index in
                    // the intent refers to the list the user sees.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (service != null)
                {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));

                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (service != null)
                {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));

                    return;
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));

                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));

                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, tapping twice
                // from OFF ends in ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        return;
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        return;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Negative positions, which a RecyclerView reports for rows no longer bound, are ignored.
     */
    @Override public void onItemClick(int position)
    {

        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();

            getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the list position, so
     * onContextItemSelected can decode both. Entries are added only for a valid index, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {

        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog for this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The item id is the track position, and -1 is passed to the base class. Group 6 shows info, 1
     * to 3 set sounds, 4 shares, 11 to 13 and 19 manage the cache, 14 and 15 play, 16 and 17 pause
     * and stop, and 18 resets progress. Unknown groups go to the base class, and the others return
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound entries take the storage-permission path straight away when settings are
            // writable, and otherwise ask the user to allow it first. They return true even while
            // that chain is still waiting.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }

                    return true;
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }

                    return true;
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }

                    return true;
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String shareText = getShareText(audioItem);

                            // getShareText wraps its result in the listening_to text, so this
                            // fallback applies only when that formatted text is empty.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Queues a download that starts playback when it finishes. The play request is wrapped
            // in a PendingIntent together with a second PendingIntent that reloads the playlist
            // file, so the service can find the playlist again later.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Live streams and items that cannot be downloaded are skipped, and the entry
                    // is still reported as handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct; Android matches
                        // PendingIntents by their intent and request code, not by extras.
                        int id = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.TalleTra.Song.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        serviceIntent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX", Audio526649_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            serviceIntent.putExtra("com.TalleTra.Song.extra.TITLE", title);
                        }

                        Intent intent = Audio526649_PlaylistManager.createLoadIntent(this, "Audio526649_playlist.json");

                        serviceIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                id,
                                serviceIntent,
                                0);

                        if (pendingIntent != null)
                        {
                            // Uses the bound cache service directly when available; otherwise it
                            // starts the cache service with a DOWNLOAD intent that carries the
                            // same autoplay request.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Same download without autoplay.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", false);
                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; without one, nothing is sent.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
            // Pausing or stopping is done only when the service plays this playlist and the chosen
            // row is its current track. Autoplay is turned off first.
            case 16:
                if (service != null)
                {
                    if (playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        service.startIndex = 0;
                        service.setAutoplay(false);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            case 17:
                if (service != null)
                {
                    if (playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        service.startIndex = 0;
                        service.setAutoplay(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            // For the playing track, seeks to 0 and clears the stored progress; for any other
            // track, only the stored progress is cleared, which needs the cache service. The list
            // is redrawn when something was reset.
            case 18:
                if (service != null)
                {
                    if (playlist != null)
                    {
                        boolean progressReset = false;

                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(position))
                        {
                            service.startIndex = 0;
                            service.setAutoplay(false);
                            service.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            progressReset = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                progressReset = true;
                            }
                        }

                        if (progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Removes the cached file through the bound service, or by starting the cache service
            // with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.TalleTra.Song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator, and persists
     * the mode name with a synchronous commit. A null or empty message shows no toast, which is
     * how the menu entries call it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg)
    {

        if (service != null)
        {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }

    }

    /**
     * Shuffles the local playlist when shuffle is turned on. The service's playlist gets the same
     * mode, but it is shuffled separately only when it does not match the local one, so a matching
     * list is not reshuffled. The mode is then persisted and optionally announced.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg)
    {

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null)
        {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                {
                    shuffle = !servicePlaylist.matches(playlist);
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }

    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the plain icon in primaryColor. Each case that breaks
     * from the switch gets its final tint from the single setColorFilter after it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in indicatorColor; SHUFFLE keeps the current
     * drawable and only switches the tint to primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Moves the seek bar and current-time label to the service position and reposts itself on the
     * seek bar every 1000 ms while the service plays. It stops by itself once playback ends or the
     * seek bar reference is cleared.
     */
    private final Runnable progressUpdater = new Runnable()
    {

        @Override public void run()
        {

            if (service != null)
            {
                String title;
                int seekPosition;
                if (seekBar != null)
                {
                    seekPosition = service.getPosition();

                    // A position of -1 means none is known; the bar is set to that value and the
                    // label shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        title = TimeFormatter.format(seekPosition);

                        setCurrentTime(title);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Broadcasts are handled only while the service plays this activity's playlist, so another
     * playlist's events do not change these controls. State changes update buttons, blinking,
     * progress and status and then redraw the list; position, now-playing text and error
     * broadcasts only update their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.TalleTra.Song.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.TalleTra.Song.extra.STATE");

                // valueOf needs STATE to be a PlayerState name; a missing or unknown name throws
                // here.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:

                        if (service != null)
                        {
                            setStatusText(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    // The status line is blanked unless it already shows the no_track text.
                    case Stopped:

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }

                        break;
                    // updateControls restarts the progress runnable and reloads the duration for
                    // the new track.
                    case Playing:

                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    // Paused makes the current time blink until a later state stops it.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.TalleTra.Song.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.TalleTra.Song.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String title = TimeFormatter.format(seekPosition);

                    setCurrentTime(title);
                }
            }
            else if ("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced with a blank line unless the status already shows no_track.
                String text = intent.getStringExtra("com.TalleTra.Song.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (service != null && service.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setStatusText(text);
            }
            else if ("com.TalleTra.Song.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.TalleTra.Song.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setStatusText(msg);
                }
            }

        }

    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist, reapply the
     * persisted modes, sync it with the service and show it. A load also saves it again and
     * refreshes the controls, while an expansion stops the refresh spinner. PLAYLIST_NOT_LOADED
     * falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            boolean updateService = true;

            if ("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service keeps its own playlist when it is missing or is already playing a
                // different, non-null one; in that case updateService is false.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // Modes are read before the playlist is replaced, so the user's choices override
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio526649_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Publishes the adopted playlist back to the manager and writes it to the
                    // playlist file.
                    savePlaylist();

                    if (updateService)
                    {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateControls();

                    // If the service is paused on this playlist, the time starts blinking, as it
                    // does on a Paused state broadcast.
                    if (service != null && isPlaylistActive()
                            && service.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file was loaded, so the playlist is rebuilt from the resource
                // arrays, and that expansion saves it afterwards.
                expandPlaylist();
            }
            else if ("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio526649_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be a PlaylistStatus name; valueOf throws otherwise. Only an expansion
                // error has UI to undo here, the refresh spinner.
                String status = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {

        }

    }

    /**
     * On connection, takes the cache service from the binder's reference, points it at its data
     * files, and starts a SyncCacheTask to bring cache states in line with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio526649_cache.dat");

            // A new task is created on every connection because an AsyncTask can be executed only
            // once.
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio526649.this;
            syncTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {

            cacheBound = false;

            cacheController = null;

        }

    };

    /**
     * On connection, the controls are refreshed and any pause blink is resumed. Then the activity
     * and the service agree on one playlist object, and a pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override public void onServiceConnected(ComponentName className, IBinder binder)
        {

            service = (AudioService) ((ServiceBinder) binder).reference.get();

            serviceBound = true;

            // Configure the UI controls for the newly connected service.
            updateControls();

            if (service != null && isPlaylistActive() && service.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && service != null)
            {
                Playlist servicePlaylist = service.getPlaylist();
                // If the service already holds a non-empty list with the same identity, the
                // activity adopts the service's instance, so its index and state match; an empty
                // or missing service list receives this playlist instead. A different non-empty
                // list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        service.startIndex = 0;
                        service.setAutoplay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoplay(false);
                }

                // A requested track wins over first-track autoplay; both flags are consumed once
                // used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind again,
        // and onStop's unbind still runs.
        @Override public void onServiceDisconnected(ComponentName className)
        {

            serviceBound = false;

        }

    };

    /**
     * Default tint for the transport controls until applyControlColors resolves a theme or toolbar
     * color.
     */
    private int primaryColor = 0xdfffffff;

    private int toolbarColor;
    private int indicatorColor = 0xdfffffff;

    private Toast toast = null;
    /**
     * Each run flips the current-time view between visible and invisible; BlinkTimer schedules the
     * runs.
     */
    private Runnable blinkTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    };
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTask);
    private PlaybackMode playbackMode = PlaybackMode.STREAM; 

    /**
     * Reconciles each playlist item's cache entry on a background thread and reports whether
     * anything changed, so onPostExecute can redraw the list. It reads the activity's fields
     * directly through the activity reference. With a service bound it also maps the playing track
     * to PLAYING, STREAMING or PAUSED and moves stale PLAYING or STREAMING items to STOPPED;
     * without a service only the pin and download states are reconciled.
     */
    final class SyncCacheTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Set by the cache connection before execute, since doInBackground reads it immediately.
         */
        Audio526649 activity;

        @Override protected void onCancelled()
        {

        }

        @Override
        protected Boolean doInBackground(Object... params)
        {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Network state is sampled once per run, so a change during the loop is not
                // reflected until the next connection.
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();

                String filename;
                if (activity.service != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // playing item, so item.matches is false for every row.
                    AudioItem playingAudioItem = (isPlaylistPlaying ? activity.service.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();

                    // isCancelled is checked on each iteration, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            filename = item.uri;

                            boolean isPlayingAudio = item.matches(playingAudioItem);

                            if (activity.cacheService.containsItem(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                // A pinned entry stays pinned only while on Wi-Fi with its cached
                                // file present; otherwise the pin is cleared.
                                if (cacheItem.pinned)
                                {
                                    if (!(wifi && activity.isCached(cacheItem.filename)))
                                    {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED entry is pinned when on Wi-Fi with
                                    // the file present; otherwise its state goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (wifi && activity.isCached(cacheItem.filename))
                                        {
                                            activity.cacheService.setItemFlag(filename, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when online and only for
                                // downloadable non-stream items.
                                if (online && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlayingAudio))
                                {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track overrides the earlier steps: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. Any other service
                            // state leaves the entry as the earlier steps set it.
                            if (isPlaylistPlaying)
                            {
                                if (isPlayingAudio)
                                {
                                    if (activity.service.isPlaying())
                                    {
                                        if (activity.service.isStreaming())
                                        {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.service.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            filename = item.uri;

                            if (activity.cacheService.containsItem(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                if (cacheItem.pinned)
                                {
                                    if (!(wifi && activity.isCached(cacheItem.filename)))
                                    {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (wifi && activity.isCached(cacheItem.filename))
                                        {
                                            activity.cacheService.setItemFlag(filename, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return changed;
        }

        /**
         * The redraw is skipped for cancelled runs and for runs in which nothing changed.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as its age limit.
     * PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and expands from resources on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {

        Intent intent = new Intent("com.TalleTra.Song.Audio526649.PlaylistManager.action.LOAD", null, this, Audio526649_PlaylistManager.class);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    private void savePlaylist()
    {

        Intent intent = new Intent("com.TalleTra.Song.Audio526649.PlaylistManager.action.SAVE", null, this, Audio526649_PlaylistManager.class);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        // The playlist is handed to the manager before the SAVE request is sent, so the save
        // writes this list.
        Audio526649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Seeds the manager with a playlist that has no tracks yet but carries the current modes and
     * controller class. It then passes the resource array ids for files, titles, descriptions and
     * types, with a request to save after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {

        Intent intent = new Intent("com.TalleTra.Song.Audio526649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526649_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio526649/playlist_967578_739462_526649";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.controllerClass = getClass().getName();

        Audio526649_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526649_track_files);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526649_track_titles);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526649_track_descriptions);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526649_track_types);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();

    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, so the list keeps its
     * scroll state. It scrolls back to the saved listIndex, and with a bound service it handles a
     * pending autoplay.
     */
    private void updatePlaylistView()
    {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio526649)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex",
                    0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(service.getPlaylist());

                // Autoplay runs only when the service is stopped, or paused on another playlist,
                // so it never interrupts this playlist's own session. The request is consumed
                // either way.
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSameAs(service.getPlaylist());

                if (service.isStopped() ||
                        (service.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // No autoplay was pending, so autoPlayFirst is left as it is.
                return;
            }

            autoPlayFirst = false;
        }

    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences.
     */
    private void saveListState()
    {

        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Marks the position as current, then asks the service to play it, but only if the adapter
     * returns an item and a service reference exists. If the connection has dropped, it also binds
     * again with the same play intent so controls update once it reconnects.
     */
    private void playTrack(int position)
    {

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && service != null)
        {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoplay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setStatusText to look up the title view again.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }

    }

    private void updatePlayPauseButtons(boolean playing)
    {

        // The pause button shows only when the service plays and its playlist is this one.
        // Exactly one of the two buttons is visible.
        boolean isPlaying = (playing && isPlaylistActive());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True only when a service is held and its playlist has the same identity as the activity's.
     */
    private boolean isPlaylistActive()
    {

        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());

    }

    /**
     * The view is looked up lazily and cached; before the layout has it, the call does nothing.
     */
    private void setCurrentTime(String timeString)
    {

        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }

    }

    private void setTotalTime(String timeString)
    {

        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }

    }

    /**
     * The text is stored even when the view is missing, so it can be saved and compared later.
     */
    private void setStatusText(String text)
    {

        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }

    }

    /**
     * Does nothing until setCurrentTime has cached currentTimeView; when it runs, it leaves the
     * time visible.
     */
    private void stopBlinking()
    {

        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void resetProgress()
    {

        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");

    }

    /**
     * Looks up the seek bar again each time, because onStop clears it. With an active service it
     * enables the bar and sets max, progress, times and status, restarts the updater while
     * playing, and installs a seek listener. Otherwise it resets everything to the no-track state
     * and redraws the list.
     */
    private void updateControls()
    {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (service.isLoaded())
                {
                    seekBar.setMax(service.getDuration());

                    // The status is refreshed from the service only when it is unset, shows
                    // no_track, or the title view has not been looked up yet; otherwise a message
                    // already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = service.getNowPlayingText();

                        setStatusText(title);
                    }

                    String timeString;
                    int seekPosition = service.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        timeString = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    int duration = service.getDuration();

                    timeString = "0:00";
                    if (duration != -1)
                    {
                        timeString = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeString);

                    // Posts the updater after a delay of 1000 ms; it keeps itself going while the
                    // service plays.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {

                        // Only drags by the user seek, and only when this playlist is the
                        // service's; programmatic setProgress calls also arrive here with fromUser
                        // false.
                        if (fromUser)
                        {
                            if (service != null)
                            {
                                if (isPlaylistActive())
                                {
                                    service.seekTo(progress);
                                }

                                String timeString = TimeFormatter.format(progress);

                                setCurrentTime(timeString);
                            }
                        }

                    }

                });

                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");

                setTotalTime("0:00");

                setStatusText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Collapsing the action view ends the spinner, and clearing refreshSpinning stops
     * onCreateOptionsMenu from restarting it.
     */
    private void stopRefreshProgress()
    {

        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;

    }

    /**
     * With no menu item yet, the request is remembered in refreshSpinning and picked up in
     * onCreateOptionsMenu; once shown, the flag is cleared.
     */
    private void startRefreshProgress()
    {

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }

    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise a phone type
     * of NONE means no telephony.
     */
    private boolean hasTelephony()
    {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            return(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;

    }

    /**
     * The preference value wins, defaulting to OFF's name when unset; valueOf throws if an unknown
     * name was stored. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (service != null)
            {
                repeatMode = service.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;

    }

    /**
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (service != null)
            {
                shuffleMode = service.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;

    }

    private SharedPreferences getAudioPreferences()
    {

        return getSharedPreferences("com.TalleTra.Song.AudioActivity", Context.MODE_PRIVATE);

    }

    /**
     * Before Android 6.0 no runtime grant exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings()
    {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.TalleTra.Song.SetRingtoneService.ERROR".equals(action))
            {
            }

        }

    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String msg)
    {

        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);

                toast.show();
            }
        }

    }

    /**
     * Only 1, 2 and 4 are valid; checkStoragePermission maps its type 3 to 4 before calling
     * setSound, and anything else throws.
     */
    private String getSoundTypeName(int type)
    {

        String buttonText;

        switch (type)
        {
            case 1:
                buttonText = getString(R.string.ringtone);
                break;
            case 2:
                buttonText = getString(R.string.notification_sound);
                break;
            case 4:
                buttonText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return buttonText;

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {

        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

    }

    // Asks for storage access if needed, then sets the sound; type 1 = ringtone, 2 = notification, 3 = alarm.
    private void checkStoragePermission(int type, int trackIndex)
    {

        // Stored before asking, so onRequestPermissionsResult and the rationale dialog can
        // continue or reset the request.
        requestCode = type;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the request waits for the user's OK in the dialog;
            // otherwise the system prompt appears directly, with the type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio526649.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                requestCode = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Already granted: the sound is set at once and the pending request cleared.
        switch (type)
        {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }

        requestCode = -1;
        pendingTrack = -1;

    }

    /**
     * Stores the request, then explains why the setting is needed. OK opens the system screen for
     * this package with request code 50, which onActivityResult resumes; cancel or dismissal drops
     * the request.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {

        requestCode = type;
        pendingTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.TalleTra.Song"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestCode = -1;
                        pendingTrack = -1;
                    }
                });

    }

    /**
     * Requires mounted external storage and a valid playlist item. Live streams are refused, and a
     * ringtone is refused on devices without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist's audio folder and the type. Every refusal is reported with a long toast.
     */
    private void setSound(int trackIndex, final int type)
    {

        String buttonText = null;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        buttonText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this,
                                buttonText,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        buttonText = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this,
                                buttonText,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    buttonText = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this,
                            buttonText,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                buttonText = getString(R.string.error_no_playlist);

                Toast.makeText(this,
                        buttonText,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            buttonText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this,
                    buttonText,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the cache path exists on disk.
     */
    private boolean isCached(String filename)
    {

        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();

    }

    // Makes the given playlist take over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {

        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over without index or state syncing.
        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();

                // Checked against the activity's current playlist field, not newPlaylist. When the
                // service still holds that very object, the index search is skipped
                // and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is searched in the new playlist by
                    // item and then by uri. -1, or an index outside the new list, leaves its
                    // current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem current = service.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state, so list rows show the right playing or paused
                // marks.
                newPlaylist.playerState = service.getState();
            }

            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }

    }

    /**
     * Builds the dialog fields for a stream. With real live info, the title gets the stream
     * description after a blank line, and the stats section lists online status, listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item title and description are kept.
     * Artist, album and year are always emptied.
     */
    private void fillLiveTrackInfo(AudioItem item, LiveInfo liveInfo)
    {

        String shoutcast;
        // The placeholder from LiveInfo.empty() is recognised by reference, so it takes the
        // title-only branch.
        if (liveInfo != null && liveInfo != LiveInfo.empty())
        {
            String lineSep = System.getProperty("line.separator");

            if (liveInfo.getDescription().length() > 0)
            {
                trackTitle = item.title + lineSep + lineSep +
                        liveInfo.getDescription();
            }
            else
            {
                trackTitle = item.title;
            }

            // Any non-zero online value counts as online.
            int statusId = (liveInfo.online != 0 ? R.string.metadata_status_online
            : R.string.metadata_status_offline);

            shoutcast = getString(statusId) + lineSep +

                    getString(R.string.metadata_current_listeners,
                            liveInfo.currentListeners,
                            liveInfo.uniqueListeners) + lineSep +

                    getString(R.string.metadata_peak_listeners,
                            liveInfo.peakListeners) + lineSep +

                    getString(R.string.metadata_max_listeners,
                            liveInfo.maxListeners) + lineSep +

                    getString(R.string.metadata_bitrate,
                            liveInfo.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;

    }

    /**
     * Clears the pending fetch at once, then on the handler removes the progress dialog, fills the
     * fields and opens dialog 2 with the scroll reset.
     */
    private void showLiveTrackInfo(final AudioItem item, final LiveInfo liveInfo)
    {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {

                    removeDialog(3);

                    fillLiveTrackInfo(item, liveInfo);
                    scrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                }

            });
        }

    }

    /**
     * True for any non-null uri that differs from lastBadUrl; null is never new.
     */
    private boolean isNewBadUrl(String url)
    {

        return(url != null && !url.equals(lastBadUrl));

    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the uri for url
     * items; without a title, only the uri is used. The result is always formatted through
     * listening_to. Example: title "Song", artist "A", no album, year "2001" gives "Song (A,
     * 2001)".
     */
    private String getShareText(AudioItem item)
    {

        String text = "";

        if (item != null)
        {
            String title = item.title;
            // The artist, album and year parts are considered only when the item has a title.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String separator = ", ";

                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += separator + album;
                        }

                        if (hasYear)
                        {
                            title += separator + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += separator + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.isUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // A null item, or one with neither title nor uri, gives listening_to formatted
                // with an empty string.
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);

    }

}
