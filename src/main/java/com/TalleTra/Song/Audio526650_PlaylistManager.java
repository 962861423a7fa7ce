/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread through volatile
 * flags and the current loader and expander. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static status helpers can be read from other components.
 * Results leave as local broadcasts: loaded, not loaded, expanded, saved or error. The static
 * current playlist links the steps: a load or expand replaces it, and expand and save read it, so
 * an expand needs a playlist already loaded or set.
 */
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

/* Background service that loads, expands and saves playlists and broadcasts the results. */
public class Audio526650_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and save. It is volatile so that a cancel on the main thread reaches
     * the loader the worker is using right now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true only by a CANCEL intent. The load and expand paths read it after their work and
     * report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to preferences. broadcastError and the not-loaded broadcast
     * read this field, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. Expand returns an error at once when this
     * is null.
     */
    private static Playlist currentPlaylist;

    /* the status is also stored in shared preferences so that other components can read it
       without talking to the service
    */
    static final String	sPREFS_NAME = "com.TalleTra.Song.Audio526650.PlaylistManager";
    /**
     * The default is only a fallback, because getStatus reads the key only after checking that it
     * exists.
     */
    static final String	sPREF_STATUS = "STATUS",
        sPREF_STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();

    /**
     * Requests use the "action." prefix and outgoing results use "broadcast.", so receivers can
     * match results without catching requests.
     */
    static final String	sACTION_PREFIX = "com.TalleTra.Song.Audio526650.PlaylistManager.",
        sACTION_LOAD = sACTION_PREFIX + "action.LOAD",
        sACTION_EXPAND = sACTION_PREFIX + "action.EXPAND",
        sACTION_SAVE = sACTION_PREFIX + "action.SAVE",
        sACTION_CANCEL = sACTION_PREFIX + "action.CANCEL",
        sACTION_BROADCAST_PREFIX = sACTION_PREFIX + "broadcast.",
        sACTION_BROADCAST_PLAYLIST_LOADED = sACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED",
        sACTION_BROADCAST_PLAYLIST_EXPANDED = sACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
        sACTION_BROADCAST_PLAYLIST_NOT_LOADED = sACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
        sACTION_BROADCAST_PLAYLIST_SAVED = sACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED",
        sACTION_BROADCAST_ERROR = sACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * This prefix differs from sACTION_PREFIX, so senders and receivers must use these constants
     * rather than build the keys themselves.
     */
    static final String	sEXTRA_PREFIX = "com.TalleTra.Song.PlaylistManager.extra.";
    static final String	sEXTRA_FILENAME = sEXTRA_PREFIX + "FILENAME",
        sEXTRA_MAX_AGE_MILLISECS = sEXTRA_PREFIX + "MAX_AGE_MILLISECS",
        sEXTRA_FILES_RES_ID = sEXTRA_PREFIX + "FILES_RES_ID",
        sEXTRA_TITLES_RES_ID = sEXTRA_PREFIX + "TITLES_RES_ID",
        sEXTRA_DESCRIPTIONS_RES_ID = sEXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        sEXTRA_TRACK_TYPES_RES_ID = sEXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        sEXTRA_SAVE_AFTER_EXPANDING = sEXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        sEXTRA_PLAYLIST_ID = sEXTRA_PREFIX + "PLAYLIST_ID",
        sEXTRA_STATUS = sEXTRA_PREFIX + "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only to a LOAD intent that
     * has no max-age extra; createLoadIntent always sets 0.
     */
    private static final long sDEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public static String getActionPrefix()
    {
        return sACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so any component with a context can ask without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = Audio526650_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Audio526650_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = Audio526650_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Builds an explicit LOAD intent for this service. The caller passes it to startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(sACTION_LOAD, null, context,
                Audio526650_PlaylistManager.class);
        intent.putExtra(sEXTRA_FILENAME, filename);
        // a maximum age of 0 accepts a saved playlist of any age
        intent.putExtra(sEXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a string that is not a constant name, so only setStatus, which
     * writes name(), should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(sPREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(sPREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(sPREF_STATUS,
                        sPREF_STATUS_DEFAULT));
            }
        }
        return status;
    }

    /**
     * Updates the field first, then uses commit, which writes synchronously, so a getStatus made
     * after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(sPREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null)
            {
                prefs_editor.putString(sPREF_STATUS, status.name());
                prefs_editor.commit();
            }
        }
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename file to load the playlist from.
     * @param maximum_age_milliseconds maximum age a saved playlist may have; zero or less accepts any age.
     * @return the playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maximum_age_milliseconds)
    {
        // A fresh loader for each call, so a cancel acts on this load and not on an earlier one.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            long now = 0;
            PlaylistStatus error_status=PlaylistStatus.UNKNOWN;
            try
            {
                // just in case the time is changed while in this method, store it once
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that cannot be read as a playlist is a load error; a cancelled load
                // leaves the status as the caller set it and returns null.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // is fresh under the one-day default. A timestamp later than now gives a
                    // negative age, which counts as stale unless the maximum is 0 or less.
                    long age_in_ms = now - loader.timestamp;
                    // a maximum age of zero or less never expires
                    if ((maximum_age_milliseconds <= 0)
                            || ((age_in_ms >= 0) && (age_in_ms <= maximum_age_milliseconds)))
                    {
                        // AudioService is told about the playlist here. currentPlaylist and the
                        // loaded broadcast are left to onHandleIntent, which first checks for a
                        // cancel.
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Returning null makes onHandleIntent send PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                error_status = PlaylistStatus.NOT_FOUND;
                setStatus(error_status);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error_status = PlaylistStatus.ERROR_LOADING;
                setStatus(error_status);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist from the current one plus four string-array resources named in the
     * intent. On success it replaces currentPlaylist and may save it.
     */
    private void expandPlaylist(Intent intent)
    {
        Playlist playlist = null;
        String filename = null, playlist_id = null;
        boolean save_playlist_afterwards = false;
        final Playlist source_playlist = currentPlaylist;
        if (source_playlist == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        playlist_id = source_playlist.id;
        // Each ID defaults to 0. All four must name real string-array resources, since
        // getStringArray throws Resources.NotFoundException for an unknown ID.
        int files_res_id = intent.getIntExtra(sEXTRA_FILES_RES_ID, 0);
        int titles_res_id = intent.getIntExtra(sEXTRA_TITLES_RES_ID, 0);
        int descriptions_res_id = intent.getIntExtra(sEXTRA_DESCRIPTIONS_RES_ID, 0);
        int track_types_res_id = intent.getIntExtra(sEXTRA_TRACK_TYPES_RES_ID, 0);

        filename = intent.getStringExtra(sEXTRA_FILENAME);
        // A null filename passes this test. In that case savePlaylist later rejects it with
        // ERROR_SAVING.
        if (!"".equals(filename) && intent.getBooleanExtra(sEXTRA_SAVE_AFTER_EXPANDING, false))
        {
            save_playlist_afterwards = true;
        }

        // Checked before any resources are read, so a cancel that has already arrived costs no
        // work.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source_playlist.id);
            playlist = null;
            return;
        }
        else if (source_playlist != null)
        {
            final Resources	resources = getResources();
            if (resources != null)
            {
                expander = new Playlist.PlaylistExpander(source_playlist.id,
                        source_playlist.audioFolder);
                if (expander != null)
                {
                    final String[]	files = resources.getStringArray(files_res_id),
                            titles = resources.getStringArray(titles_res_id),
                            descriptions = resources.getStringArray(descriptions_res_id),
                            track_types = resources.getStringArray(track_types_res_id);
                    // copy the playlist's fields to the expander
                    expander.files = source_playlist.files;
                    expander.titles = source_playlist.titles;
                    expander.descriptions = source_playlist.descriptions;
                    expander.trackTypes = source_playlist.trackTypes;

                    playlist = expander.setArrays(files, titles, descriptions, track_types).build();
                }
            }
        }
        // A cancel seen after build wins over any result, so nothing is published and
        // currentPlaylist stays as it was.
        if ((expander != null) && (expander.isCancelled()))
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
        }
        else if (playlist != null)
        {
            // Order on success: the status becomes EXPANDED, AudioService is told, currentPlaylist
            // is replaced and the broadcast sent, then the optional save moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
                final Intent expanded_intent = new Intent();
                expanded_intent.setAction(sACTION_BROADCAST_PLAYLIST_EXPANDED);
                expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expanded_intent.putExtra(sEXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(expanded_intent);
            }
            if (save_playlist_afterwards)
                savePlaylist(playlist, filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
        }
    }

    // Save the playlist to a file.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // nothing can be saved without a playlist and a filename
        final boolean quit_now = ((playlist == null) || (filename == null) || (("".equals(filename))));

        // A rejected save broadcasts ERROR with the filename when there is one, and never with a
        // playlist ID.
        if (quit_now)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing and takes over the shared loader field, so a cancel
            // during the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException. A failure goes
                    // to the catch, which reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(sACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(sEXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        final Intent intent = new Intent();
        intent.setAction(sACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(sEXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(sEXTRA_FILENAME, filename);
        }
        if (playlist_id != null)
        {
            intent.putExtra(sEXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    public Audio526650_PlaylistManager()
    {
        super("Audio526650_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled. All results go through this LocalBroadcastManager,
        // so they stay inside the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Each request reads its own maximum age.
            long maximum_age_milliseconds = 0;
            final String action = intent.getAction();
            if (sACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(sEXTRA_FILENAME);
                // A LOAD intent with no max-age extra gets the one-day default. A value of 0 or
                // less accepts any age.
                maximum_age_milliseconds = intent.getLongExtra(sEXTRA_MAX_AGE_MILLISECS, sDEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // An empty or missing filename is rejected before any file work is done.
                boolean quit_now = ((filename == null) || (("".equals(filename))));

                if (quit_now)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maximum_age_milliseconds);
                    // Any cancel flag overrides the result, even when a playlist was built, and
                    // the status becomes CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loaded_intent = new Intent();
                            loaded_intent.setAction(sACTION_BROADCAST_PLAYLIST_LOADED);
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver can call getCurrentPlaylist
                            // and get the new playlist.
                            currentPlaylist = playlist;
                            loaded_intent.putExtra(sEXTRA_FILENAME, filename);
                            loaded_intent.putExtra(sEXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loaded_intent);
                        }
                    }
                    else
                    {
                        // Reached with no cancel and no playlist. The status extra then carries
                        // what loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent unloaded_intent = new Intent();
                        unloaded_intent.setAction(sACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        unloaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        unloaded_intent.putExtra(sEXTRA_STATUS, status.name());
                        unloaded_intent.putExtra(sEXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(unloaded_intent);
                    }
                }
            }
            else if (sACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                expandPlaylist(intent);
            }
            else if (sACTION_SAVE.equals(action))
            {
                // Saves whatever is the current playlist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(sEXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            if (sACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled when the recorded status is SAVING.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the flags and the live loader and expander while the worker is still busy.
            // The intent still goes to super and is queued, and onHandleIntent then ignores it.
            if (sACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
