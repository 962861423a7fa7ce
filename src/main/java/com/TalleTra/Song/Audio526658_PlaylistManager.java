/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * outcome of each step as a status in shared preferences and reporting results through local
 * broadcasts. Requests arrive as intents whose action picks the path in onHandleIntent, which
 * handles them one at a time. Load and expand store their result in a static playlist, which later
 * expand and save requests read. A cancel intent is handled in onStartCommand on the main thread,
 * where it sets a volatile flag and cancels the active loader or expander that the worker thread
 * checks after its work. Static helpers read the stored status so other components can ask whether
 * work is under way.
 */
package com.TalleTra.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526658_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.TalleTra.Song.Audio526658.PlaylistManager";
    /**
     * Every action and broadcast string below starts with this prefix, which getActionPrefix
     * exposes to callers.
     */
    private static final String PREFIX = "com.TalleTra.Song.Audio526658.PlaylistManager.";

    /**
     * Actions that onHandleIntent and onStartCommand compare against the incoming intent's action.
     */
    private static final String ACTION_LOAD = "com.TalleTra.Song.Audio526658.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TalleTra.Song.Audio526658.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TalleTra.Song.Audio526658.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TalleTra.Song.Audio526658.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when one is known.
     */
    private static final String BROADCAST_ERROR = "com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.ERROR";

    /**
     * Extras are looked up by these exact keys, so senders must build intents with the same
     * strings, as createLoadIntent does.
     */
    private static final String EXTRA_FILENAME = "com.TalleTra.Song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.TalleTra.Song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.TalleTra.Song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, before any intent is handled, and used for every result broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand, and nothing here clears it, so once set it makes every later
     * load or expand on this instance report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * read their EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later expand or save in a new instance still finds it.
     */
    private static Playlist currentPlaylist;


    public Audio526658_PlaylistManager() {
        super("Audio526658_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whose test needs maxAgeMillis
     * above 0; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(context, Audio526658_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, stale or the load
     * was cancelled; each of these sets its own status except cancellation, which leaves LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {

                // The clock is read before loading, so the age is measured from when the request
                // began.
                long nowMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A file that cannot be read as a playlist is a load error; a cancelled load
                // leaves the status LOADING, and the caller reports the cancellation.
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                    return null;

                // With a max age of one day (86,400,000 ms), a file stamped 10 hours earlier has
                // an age of 36,000,000 ms and is accepted; a timestamp in the future gives a
                // negative age and also counts as stale.
                long ageMillis = nowMillis - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is built only after the failure and age checks pass, and FRESH is
                // recorded before AudioService hears of it.
                playlist = playlistFile.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist here, before onHandleIntent makes it current and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string must match a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(Audio526658_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String sStatus = sharedPreferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(sStatus);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the static playlist that later expand and save requests start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and is reported as ERROR_SAVING
     * with an error broadcast; a successful save sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist sourcePlaylist, String filename) {

        if (sourcePlaylist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The saving loader is stored in playlistFile so onStartCommand can mark it cancelled;
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(sourcePlaylist);

            if(playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(doneIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right afterwards
     * sees the new value; blocking is acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes the status from the field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes through the stored preference rather than the instance field, so it works from any
     * component, whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress the loader is not cancelled, so the save can finish; a
        // running load is marked cancelled, and a pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day, so playlists older than that come
                // back STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Filename not yet set
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any of three sources overrides whatever loadPlaylist returned
                    // and is reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_FILENAME, filename);
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }
                        } else {
                            // The status extra tells receivers why no playlist came back: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            doneIntent.putExtra(EXTRA_STATUS, status.name());
                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once, so every later step of this expansion works on
                // the same instance.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    Playlist playlist = null;
                    // The id is kept apart so error broadcasts after expansion still name the
                    // source playlist.
                    String sourcePlaylistId = sourcePlaylist.id;

                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename with the flag
                    // set still reaches savePlaylist, which reports it as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier cancel ends the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {

                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {

                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander starts from the source playlist's own arrays,
                                    // and setArrays then receives the four resource arrays before
                                    // build creates the new playlist.
                                    expander.files = sourcePlaylist.files;
                                    expander.titles = sourcePlaylist.titles;
                                    expander.descriptions = sourcePlaylist.descriptions;
                                    expander.trackTypes = sourcePlaylist.trackTypes;

                                    playlist = expander.setArrays(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked again after building, so an expansion cancelled
                    // while running is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    } else {
                        if (playlist != null) {

                            // EXPANDED is recorded before any save, which then moves the status to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist, which also becomes current just below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }

                            // Saving runs after the expanded broadcast, so receivers learn of the
                            // new playlist before the file is written.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is stored before the filename is checked; savePlaylist sets it again when
                // its arguments are valid, or ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);

                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or expander while the worker thread is still busy with them.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // running; the cancel intent itself is still passed to super and reaches
                // onHandleIntent's empty branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
