/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each step
 * as a status in SharedPreferences, and reports every outcome by local broadcast. LOAD reads a
 * file into the static current playlist. EXPAND builds a larger playlist from it plus string-array
 * resources and may save the result. SAVE writes the current playlist to a file. CANCEL is handled
 * on the main thread in onStartCommand, where it flags the running loader or expander. Other
 * components poll progress through the static status helpers, which read the same preferences that
 * setStatus writes.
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

public class Audio526649_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with the static getter and setter;
   * LOAD and EXPAND replace it and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by CANCEL and read on the worker thread; volatile makes the write
   * visible. It is never reset, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * The loader and expander in progress are kept in fields so that onStartCommand and onDestroy
   * can cancel them from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The in-memory copy of the persisted status, used to fill the STATUS extra of the broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio526649_PlaylistManager()
  {
    super("Audio526649_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.TalleTra.Song.Audio526649.PlaylistManager.action.LOAD", null, context, Audio526649_PlaylistManager.class);
    intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent built
    // without this extra gets a default of one day instead.
    intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancellation, load failure, staleness, a missing file or an IO error, and sets
   * a matching status in each case except cancellation. On cancellation the status is left as
   * LOADING, and onHandleIntent then reports the cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return null;
    Playlist playlist = null;
    try
    {
      // The time is taken before the load, so a slow read does not add to the measured age.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      // A file that cannot be read as a playlist is a load error.
      if (this.loader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        return playlist;
      // A positive maximum age rejects files saved too long ago (or in the future)
      long age = now - this.loader.timestamp;
      // Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now
      // gives an age over the limit, so it is STALE.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.loader.buildPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // The audio service is told before the caller sets currentPlaylist and sends its broadcast.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Reads the same preferences file and key that setStatus writes. A missing file or key gives
    // UNKNOWN. A stored string that names no constant makes valueOf throw.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.TalleTra.Song.Audio526649.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.TalleTra.Song.Audio526649.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Playlist and filename must be non-null and the filename non-empty. If either check fails, or
   * an IOException occurs, control falls through to ERROR_SAVING and an error broadcast. Only a
   * successful save returns early.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.TalleTra.Song.Audio526649.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call from elsewhere right after this sees
        // the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status name tells receivers which failure caused the error. The filename and
    // playlist id are added only when known.
    intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is cancelled on destroy only when no save is under way, so a save in progress is
    // allowed to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.TalleTra.Song.Audio526649.PlaylistManager.action.LOAD".equals(action))
      {
        // The status is set before validation, so an empty filename moves from LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loaded = loadPlaylist(filename, maxAgeMillis);
        // Cancellation takes precedence over any result: the loaded playlist is dropped. An
        // expander cancelled by an earlier request also counts.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loaded;
          loadedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcaster.sendBroadcast(loadedIntent);
          return;
        }
        // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.TalleTra.Song.Audio526649.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          // Each resource id defaults to 0 when the extra is absent.
          int filesResId = intent.getIntExtra("com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding;
          // Saving needs the flag set and a filename other than the empty string. A null filename
          // with the flag still gives true, and savePlaylist then reports ERROR_SAVING.
          if (("".equals(filename)) || (!intent.getBooleanExtra("com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = false;
          else
            saveAfterExpanding = true;
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The source playlist's arrays are assigned to the expander before setArrays
                // supplies the resource arrays and build produces the new playlist.
                this.expander.files = current.files;
                this.expander.titles = current.titles;
                this.expander.descriptions = current.descriptions;
                this.expander.trackTypes = current.trackTypes;
                expanded = this.expander.setArrays(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build, because a CANCEL on the main thread can arrive while the expander
          // runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, which takes the source's place.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.TalleTra.Song.Audio526649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.TalleTra.Song.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            // After a successful save the status ends as SAVED, not EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else if ("com.TalleTra.Song.Audio526649.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; a null current playlist or a missing filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can stop work that
    // onHandleIntent is running.
    if ((intent != null) && ("com.TalleTra.Song.Audio526649.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
