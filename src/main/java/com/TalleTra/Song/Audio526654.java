/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService for downloads and a playlist manager service that loads, expands and saves the
 * list as JSON. onCreate either builds the playlist from resource arrays or asks the manager for
 * it. The manager answers by local broadcast to PlaylistManagerReceiver, which hands the list to
 * the service and redraws the RecyclerView. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these steps. Context menu entries lead into the track-info
 * dialogs and the permission flow for sound settings, and shared preferences keep the shuffle and
 * repeat modes.
 */
package com.TalleTra.Song;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Serves as the click listener for the control-bar buttons and as both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this activity to the adapter three times, once for each role.
 */
public class Audio526654 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener {

    /**
     * Text for the track-info dialog (id 2). showTrackInfo or the TrackInfoCallback in
     * onPrepareDialog fills these fields, and onPrepareDialog reads them back, hiding any section
     * whose text is null or empty. onSaveInstanceState and onCreate carry them across recreation
     * under the TrackInfo* bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to pick the fetch method, and the completion paths clear it. When onCreate restores
     * it as non-null, it counts as info still showing, which forces a playlist load with a max age
     * of 0.
     */
    AudioItem trackInfoItem;

    /**
     * Running info fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. Each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose metadata fetch last failed with a format or connection error. A later info
     * request for the same URL skips the network and shows empty live info instead. The volatile
     * keyword makes a write from the loader callback visible to other threads. The value is saved
     * and restored with the instance state.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Set just before showDialog(2) and cleared by the dialog's OK button or cancel.
     * onPrepareDialog fills the info view only while it is true, and onCreate uses the restored
     * value to decide how fresh the playlist must be.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. Every new info display resets it to
     * 0, onSaveInstanceState reads it live from the view, and onPrepareDialog scrolls back to it.
     */
    int scrollY;

    private AudioCacheController pendingCacheRequest;
    /**
     * The pair remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
     * permission flow serves, because the answer arrives in a later callback. A value of -1 means
     * nothing is pending; declining, cancelling or finishing the flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate from AppHelper.getAppId while it is still -1. It is used only to look up the
     * app name for the fallback share text.
     */
    int appLabelId = -1;
    /**
     * Records a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once the refresh item is available. The flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private String statusText;
    /**
     * True when the playlist has to go through the manager service (load, expand, save) rather
     * than being built straight from the resource arrays. onRestart and onStop act only when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. Whichever of
     * onServiceConnected and refreshPlaylistView sees both first consumes it and sets it to false.
     */
    private boolean playFirstTrack;
    private boolean retainedInstance;
    private int toolbarColor;

    private Toast toast = null;
    /**
     * Tints for active and inactive controls; these values apply until applyThemeColor replaces
     * them from the toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private static boolean retainState = true;
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamingMode = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true when the audio connection is established. serviceBinding marks a
     * bind request that has been issued; it stays set after connection until onStop clears it.
     * onStart checks both flags to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set from bindService's return value in onStart, so onStop also unbinds a bind that is still
     * pending, and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * These flags control both whether the context menu entries appear and whether
     * onContextItemSelected acts on them. shareInMenu separately decides whether the toolbar share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Flips on every blink tick so that the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while the track is paused. The Paused state (from a broadcast
     * or at connection) starts it, and stopBlinking stops it and forces the view back to visible
     * so it cannot stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the chain ends by itself after pause or stop. updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the label falls
                    // back to 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioService audioService;
    /**
     * On connect, this keeps a reference to the service, refreshes the now-playing area, starts
     * blinking if this list is paused, and reconciles the two playlists. It then serves any
     * pending autoplay request and finally syncs the shuffle and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its reference field; the null checks below
            // cover get() returning null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the service's instance
                    // replaces the local one, so the screen and the player share one object with
                    // its current index and state. The adapter is pointed at that instance as
                    // well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
                // played once here and reset to -1, so a later rebind does not start it again, and
                // it takes priority over playFirstTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * On connect, this points the cache service at its data files and starts a CacheSyncTask that
     * brings each item's cache state in line with the playlist and the player. onStop cancels that
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio526654_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526654.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Any pending cache request is dropped along with the connection.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A URL item gets a space and its uri appended. An item without a
     * title falls back to its uri alone. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Within them, the first field present comes first and the others
                // follow after ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before a sound setting. Types 1, 2 and 3 map to ringtone,
     * notification and alarm. Without the permission, the type itself becomes the request code, so
     * onRequestPermissionsResult can finish the job; when a rationale is due, a dialog asks first.
     * With the permission, it starts the sound service at once and clears the pending pair.
     */
    private void saveRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same type value that the direct
                                // request uses, so both routes arrive at the same case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio526654.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly. The pending pair
                // stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
            return;
        }
        // The permission is already held, so the type is converted to its RingtoneManager constant
        // here.
        switch (type) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than the given
     * age in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second one makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.TalleTra.Song.Audio526654.PlaylistManager.action.LOAD", null, this, Audio526654_PlaylistManager.class);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows info for a stream item. Clearing the task and item first leaves the progress dialog's
     * cancel listener nothing to cancel. The dialog work is posted to the handler, which was
     * created with the activity's own looper, so removeDialog and showDialog run there even when
     * the loader calls back from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final LiveInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    String lineSeparator;
                    // The comparison with LiveInfo.empty() is by identity, so only the real loader
                    // result adds the status lines. Example: title "Radio" and description "Jazz"
                    // give "Radio", a blank line, then "Jazz".
                    if (info != null && info != LiveInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title
                                + lineSeparator + lineSeparator
                                + info.getDescription() : item.title;
                        // Any non-zero online value counts as online. The listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint. SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling the local list when
     * turning shuffle on. The service's list is shuffled separately only when it does not match
     * the local one, so a shared list is not reordered twice. The mode is then stored under
     * PLAYLIST_MODE with a synchronous commit, and a toast appears when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent tint, while
     * OFF and any other value use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local list directly. It is
     * stored under REPEAT_MODE, where getRepeatMode reads it, so it persists across launches.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by button index;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the player is playing and its list is this screen's, so
     * music from another playlist leaves Play visible here. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache file name through the cache service and checks that the file exists on
     * disk. It returns false when there is no service or the path is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * A null URL returns false, so such an item takes the empty-info route in onPrepareDialog
     * rather than starting a fetch.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used on API 23 and later when the app cannot yet write system settings. The positive button
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then retries saveRingtoneWithPermission with the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TalleTra.Song"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, carrying over the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service holds the local playlist object itself, the index carry-over is
                // skipped. If it holds an unrelated list, the method returns before replacing it,
                // so playback of another playlist is never interrupted by a reload.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is still the
                    // service's current item. Otherwise, the current item is looked up in the new
                    // list, first as an item and then by uri. Example: the service plays X at
                    // index 3, and the reloaded list has X at 5, so index 5 is chosen.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the player state lets the new list report the same Playing or Paused
                // state the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so repeated taps on shuffle or repeat replace the text instead of
     * queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the text color of the toolbar theme becomes the accent; if that theme
     * attribute is missing, the accent keeps its current value. The inactive tint is derived from
     * the accent through getIndicatorColor and falls back to the accent itself. onCreate calls
     * this with -1, and onToolbarSwatchReady calls it with the swatch's foreground color.
     */
    private void applyThemeColor(int color) {
        int resId;
        if (color == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.createThemedContext(this, resId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleViewColor = (TextView) findViewById(R.id.track_title);
        if (titleViewColor != null) {
            titleViewColor.setTextColor(accentColor);
        }
        TextView currentTimeColor = (TextView) findViewById(R.id.time_current);
        if (currentTimeColor != null) {
            currentTimeColor.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeColor = (TextView) findViewById(R.id.time_total);
        if (totalTimeColor != null) {
            totalTimeColor.setTextColor(accentColor);
        }
    }

    /**
     * type is a RingtoneManager constant. The method requires mounted external storage and a valid
     * playlist item, and it rejects live streams. A ringtone (constant 1) also needs a phone
     * radio, while notification and alarm sounds do not. Each failure shows a long toast; success
     * passes the item, the audio folder and the type to SetRingtoneService.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        Toast toast;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.TalleTra.Song.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the local current index, looks the item up through the adapter, gives the service this
     * list and sends the play action with the index. An index the adapter cannot resolve, or a
     * missing service, sends nothing. Clearing titleView forces updateNowPlayingUi to reload the
     * title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // The play intent doubles as the bind intent when the service is not yet connected,
            // and onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The cases follow RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4); any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText mirrors the shown title. It is saved with the instance state and compared against
     * the no_track string to decide whether a service title should overwrite it.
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
     * The manager receives a named, empty playlist descriptor with the current modes and this
     * class as controller, through its static current-playlist slot, plus the resource array ids
     * to expand. It saves the result to JSON and answers with PLAYLIST_EXPANDED, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalleTra.Song.Audio526654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526654_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio526654/playlist_967578_739462_526654";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.controllerClass = getClass().getName();
        Audio526654_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526654_track_files);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526654_track_titles);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526654_track_descriptions);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526654_track_types);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap the playlist in. The scroll position
     * comes back from the listIndex stored by saveListPosition. Autoplay starts only when the
     * service is stopped or is paused on a different list, so a list that is already playing or
     * paused here is not restarted. A pending autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView() {
        int adapterPosition;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526654));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            boolean samePlaylist;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                adapterPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(adapterPosition);
                }
            }
            if (!(playlist == null || audioService == null)) {
                boolean shouldStartPlayback = false;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    shouldStartPlayback = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (shouldStartPlayback) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstTrack) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    shouldStartPlayback = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (shouldStartPlayback) {
                        playTrack(0);
                    }
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Both modes live in this named file rather than in the activity's own preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.TalleTra.Song.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, and a missing entry means OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Saves the first fully visible row, or 0 when none is fully visible, along with the list's
     * player state and current index, in the activity's private preferences. refreshPlaylistView
     * reads back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the local list is missing. Much of the UI uses it to ignore a
     * service that is playing some other playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Before API 23, apps could write system settings without asking, so older versions return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * excludes the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item, so the animation is deferred
     * through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean delayStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }
        startProgressWhenReady = delayStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the cached view. When there
     * is no service or it is playing another list, everything is reset to 0:00 and "no track".
     * Otherwise the bar takes the track's duration as its maximum, the labels show the position
     * and the total, and the once-a-second updater starts if the player is playing.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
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
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when no title view is cached,
                // nothing is recorded, or "no track" is showing, so an error or a blanked title
                // set by a broadcast survives.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // fromUser excludes the updater's own setProgress calls. A drag seeks the player only
            // when it is on this list, while the label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the local list through the manager's static slot and starts the SAVE action. The
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalleTra.Song.Audio526654.PlaylistManager.action.SAVE", null, this, Audio526654_PlaylistManager.class);
        intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");
        Audio526654_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the time label back to visible, because a blink tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores its action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share. The ringtone entry needs a phone radio, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526654_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * flow is pending, the flow continues with the storage check; otherwise the pending pair is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the list's current index, or 0 without a list. Prev and next go to the service
     * only when it plays this list; otherwise they just move the local current index and redraw
     * the rows.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position and the group id holds the action. A position of -1 and
     * unknown groups go to the superclass. Sound entries check write-settings permission first and
     * then go through the storage permission flow.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog for id 3
                        // then starts the actual fetch.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    } else {
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares describeItem's text as plain text, with the app name as
                                // fallback, through the system chooser flow of ACTION_SEND.
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppHelper.getAppName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                // Downloads a non-live item and plays it when the download finishes. The play
                // intent is wrapped in a PendingIntent with a fresh request code, because
                // PendingIntents that differ only in extras would otherwise be merged. A second
                // PendingIntent lets the service reload the playlist from JSON.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.TalleTra.Song.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", position);
                            intent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX", Audio526654_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                intent.putExtra("com.TalleTra.Song.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio526654_PlaylistManager.createLoadIntent(this, "Audio526654_playlist.json");
                            intent.putExtra("com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                // The bound cache service queues the download directly; without a
                                // binding, the same request goes out as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Download only, with no autoplay, through the bound service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                        return true;
                    }
                    return true;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current item of the list the service
                // is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                // For the current track this seeks to 0 and resets its cached progress; for any
                // other row only the cached progress is reset. The rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            handled = true;
                        }
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Removes the item from the cache, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.TalleTra.Song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                        return true;
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The steps run in this order: inflate the controls stub, wire the buttons and the
     * RecyclerView, restore instance state, read the autoplay extra, and then obtain the playlist.
     * The manager is skipped when it is already loading or expanding, because its broadcast will
     * deliver the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingInfo = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio526654_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find it.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain the recycler view; many later methods call
        // recyclerView without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppHelper.getAppId(this);
        }
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstTrack = false;
        if (!Audio526654_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526654_track_types, R.array.Audio526654_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to a day old is accepted. A restored info dialog forces a load
                // with max age 0, which always goes back to the source.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown right away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio526654/playlist_967578_739462_526654";
                builder = builder.setResources(this,
                        R.array.Audio526654_track_files,
                        R.array.Audio526654_track_titles,
                        R.array.Audio526654_track_descriptions,
                        R.array.Audio526654_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.controllerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags already hold these values, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526654_track_types, R.array.Audio526654_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio526654_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 inflates the info view once and keeps it in trackInfoView for onPrepareDialog.
     * Dialog 3 is the indeterminate progress shown during a fetch; cancelling it cancels the task
     * and removes the dialog so that it is rebuilt next time.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only for expandable lists, and a deferred animation starts now that
     * the item exists. Share becomes a toolbar action with its icon when shareInMenu is set;
     * otherwise it is removed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        // Cancels a running fetch so that its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // A blink started for a paused track would go on ticking, holding this screen.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before re-expanding. Share uses the player's now-playing
     * text and URL when a track is loaded, otherwise describeItem for the current row, and the app
     * name as a last resort. The shuffle items return handled false, so the superclass also sees
     * them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareMessage = "";
                if (audioService == null || !audioService.isLoaded()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.isUrl())) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppHelper.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 3 starts a fetch chosen by item kind: a live stream goes to MetadataLoader unless it
     * failed before, an asset goes to AssetInfoTask through its file descriptor, and anything else
     * to DownloadTrackInfoTask. Without an item, the progress dialog is removed in a post, not
     * during prepare. Dialog 2 fills the info view from the trackInfo fields.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View view;
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MetadataLoader shoutcastTask = new MetadataLoader(new MetadataLoaderCallback() {
                                @Override
                                public void onComplete(LiveInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // Format and connection errors record the failing stream, so
                                // that it is not fetched again.
                                @Override
                                public void onError(String url, int code) {
                                    if (code == MetadataLoader.ERROR_FORMAT || code == MetadataLoader.ERROR_CONNECTION) {
                                        lastBadUrl = url;
                                    }
                                    Toast.makeText(Audio526654.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, LiveInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackInfo info) {
                                // A null info leaves every field null, so the title falls back to
                                // the item's own title and the other sections are hidden.
                                final String title = info != null ? info.getTitle() : null, artist = info != null ? info.getArtist() : null, album = info != null ? info.getAlbum() : null, year = info != null ? info.getYear() : null;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty fetched title counts as missing, just like
                                            // null.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // A non-empty audio folder is prefixed. Example: folder "audio"
                                // and uri "a.mp3" open "audio/a.mp3" from the assets.
                                String path = item.uri;
                                String folder = playlist.audioFolder;
                                if (!(folder == null || "".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException error) {
                                error.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(callback);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (showingTrackInfo) {
            // Each of artist, album, year, stream status and description has a heading, a line and
            // a text view. All three are hidden when the text is null or empty and shown
            // otherwise.
            if (trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScrollView != null) {
                            // The scroll is posted so that it runs after layout, when the new text
                            // has a height. The restore runs only when the description section is
                            // shown.
                            infoScrollView.post(new Runnable() {
                                public final void run() {
                                    infoScrollView.scrollTo(0, scrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu repeatMenu = shuffleItem.getSubMenu();
            if (repeatMenu != null) {
                int subItemResId;
                // Any unexpected mode checks the OFF entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subItemResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(subItemResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes 1 to 3 are the sound types used by saveRingtoneWithPermission. A grant
     * starts the matching RingtoneManager type for the remembered track, a denial does nothing,
     * and the pending pair is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, the manager's last status decides the next step: EXPANDED expands
     * again, while SAVED reloads the JSON if it is no older than a day.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio526654_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view so that recreation restores the exact
     * position. Every other field is written as it stands, nulls included.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                scrollY = infoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action unless a bind exists or is pending, binds
     * to the cache service, and registers the three receivers. The null checks keep each receiver
     * from being registered twice. The now-playing area is refreshed last.
     */
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlaybackMode(this);
        Intent intent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.TalleTra.Song.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Set from the bind on, so that onStop also undoes a bind still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // All five actions come from the audio service; AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.broadcast.STATE_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalleTra.Song.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalleTra.Song.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The replies from this screen's playlist manager go to PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the refresh animation, reversing onStart.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio526654_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar's color alone; the foreground color always
     * goes through applyThemeColor.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every broadcast is ignored while the service plays a different playlist. STATE_CHANGED
     * redraws the rows after updating the controls. PlayerState.valueOf throws when the state
     * extra is missing or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.TalleTra.Song.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.TalleTra.Song.extra.STATE");
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position on screen and starts blinking the elapsed
                        // time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows "no track".
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the pause button before playback starts, so a second tap
                        // pauses instead of queuing another play.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TalleTra.Song.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.TalleTra.Song.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.TalleTra.Song.extra.NOW_PLAYING_TEXT");
                    // An empty text shows "no track". While the player is stopped, a non-empty
                    // text is blanked, unless the title already shows "no track".
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.TalleTra.Song.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.TalleTra.Song.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE");
                        if (error != null) {
                            setTrackTitle(error);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the local list with the manager's, overriding the list's
     * modes with the stored preferences, passing it to the service and redrawing. LOADED also
     * saves the list and restores the blink for a paused track. NOT_LOADED falls back to
     * expanding. Only ERROR_EXPANDING needs a reaction: it stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            if ("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // holds the same one, so the new list is handed over as the playing list.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                
                // The stored modes are read before the swap, so the loaded list cannot override
                // the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio526654_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlayingUi();
                    if (!(audioService == null || !isPlayingThisPlaylist() || audioService.getState() != AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                String status;
                if ("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    samePlaylist = audioService != null
                            && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio526654_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else if ("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else {
                    if ("com.TalleTra.Song.Audio526654.PlaylistManager.broadcast.ERROR".equals(action)) {
                        status = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // PlaylistStatus.valueOf throws if the status string is not a
                            // constant.
                            switch (PlaylistStatus.valueOf(status)) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    return;
                                default:
                                    return;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.TalleTra.Song.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread to bring each item's cache record in line with Wi-Fi, the files on
     * disk and the player. It returns whether any record changed, and onPostExecute then redraws
     * the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio526654 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheItemInfoChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Wi-Fi controls pinning, while any connection allows queued downloads to start.
                boolean wifiAvailable = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with an empty item
                    // instead of that list's track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentMatch = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned record stays pinned only while on Wi-Fi with its file
                                // present. A downloaded, unpinned one becomes pinned under the
                                // same conditions; otherwise it drops back to NONE. Example: a
                                // downloaded item whose file is gone goes to NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        cacheItemInfoChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheItemInfoChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when online, provided they are
                                // downloadable and not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentMatch)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheItemInfoChanged = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && currentMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheItemInfoChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheItemInfoChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinning rules apply; continue skips items
                    // that need no change so they do not set the changed flag.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheItemInfoChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return cacheItemInfoChanged;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the rows alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
