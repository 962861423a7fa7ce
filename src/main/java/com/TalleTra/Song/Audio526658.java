/*
 * Runs the audio list screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and tracks per-track download state through a bound AudioCacheService. When
 * Playlist.isExpandable reports that the track resource arrays need expanding, the list comes from
 * Audio526658_PlaylistManager. That service is asked with LOAD, EXPAND and SAVE intents, and its
 * results come back as local broadcasts handled by PlaylistManagerReceiver; otherwise onCreate
 * builds the list straight from the resource arrays. onStart binds both services and registers
 * three receivers, and onStop undoes each of them, so binds and registrations are paired within
 * one start–stop cycle. Repeat and shuffle modes live in shared preferences and are applied to
 * every playlist that arrives. Context-menu choices carry an action group and a track index, and
 * lead to playback, download, track info, share or set-as-sound flows; the set-as-sound flows are
 * gated by write-settings and storage permission checks.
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
 *
 * Main audio activity. Shows a list of audio items the user can tap to
 * play. The list is retrieved asynchronously and cached in a json file.
 * The user can trigger playlist refresh.
 */

public class Audio526658 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	//
	// Member variables
	//
	protected RecyclerView recyclerView;
	/**
	 * Also read by refreshPlaylistAdapter to scroll back to the saved row and by the
	 * go-to-current-track menu item to jump to the playing track.
	 */
	protected LinearLayoutManager layoutManager; // needed to save current scroll position
	/**
	 * The list shown in the adapter. It is replaced by the manager's playlist on LOADED and
	 * EXPANDED broadcasts, and by the service's playlist in onServiceConnected when the two match.
	 * It can be null until one of these happens, which is why nearly every handler checks it.
	 */
	private Playlist playlist;
	/**
	 * Used only to look up the app name that fills the share text when no track text is available.
	 */
	int appId = -1;

	// For requesting permissions
	private int pendingPermissionCode = -1;
	/**
	 * The track row index from the context menu. -1 means nothing pending.
	 */
	private int pendingRowIndex = -1;

	// Type of stream to stream/play
	private PlaybackMode streamType = PlaybackMode.STREAM;
	/**
	 * True when the track arrays must go through the playlist manager. It gates the saved-playlist
	 * load in onCreate, the save in onStop and the reload in onRestart, and it is kept in the
	 * saved-state bundle so a recreated instance keeps the same path.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	/**
	 * A single toast is reused by showToast, so quick repeat or shuffle toggles replace the
	 * visible text instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Both colors keep this default only until applyToolbarColors runs at the end of onCreate;
	 * afterwards they follow the toolbar theme or the muted swatch color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Player service
	private AudioService audioService;
	/**
	 * serviceBound becomes true only when the connection arrives, while bindingRequested is set
	 * when bindService is called. onStop unbinds when either is true, so a bind whose connection
	 * has not arrived yet is still undone, and onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;

	// Content controls on toolbar
	private TextView trackTitleView;
	private SeekBar seekBar;

	// Cache service
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService itself, so onStop unbinds any bind the system accepted, even
	 * if the connection never arrived.
	 */
	private boolean cacheBound;
	/**
	 * Started on every cache-service connection and canceled in onStop, so a background pass never
	 * outlives the bind it reads from.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheController serviceHelper;

	// Context menu
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
	 * it from the menu altogether.
	 */
	private boolean shareMenuVisible = true;

	// Decides whether the parent activity can be reached
	private static AndromoActivity.ParentHelper materialThemeChecker = new AndromoActivity.ParentHelper();

	// Toolbar menu items
	private MenuItem refreshItem;

	// Receivers for broadcast intents
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// UI views
	private View trackInfoView;

	// Track info (plus a flag to preserve the state across activity
	// instances, the task that gets the info and its content)
	private boolean retainingConfig;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it. It is saved in the bundle, and a true value makes onCreate reload the saved
	 * playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String shoutcastInfo;
	String descriptionInfo;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu choice until the
	 * fetch ends, fails or is canceled. It is saved as a parcelable, so when a recreated activity
	 * restores the progress dialog, onPrepareDialog starts the fetch again for it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. Completion callbacks check that it is still set, so a fetch canceled
	 * from the progress dialog, which nulls this field, does not open the info dialog later.
	 */
	TrackInfoTask infoTask;
	/**
	 * Only the most recent failing live-stream address is kept, so a second failing stream
	 * replaces the first one, and the first is fetched again on its next request. The field is
	 * volatile so that a write made on one thread is seen by reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * The last text given to setTrackTitle, even when no title view exists yet. It is saved across
	 * recreation and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Records a refresh-progress request made before the refresh menu item exists;
	 * onCreateOptionsMenu honors it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;

	// Blinking of the current time while paused
	private boolean textBlinkVisible = false;
	/**
	 * Each tick applies the current flag and then flips it, so starting from false the first tick
	 * hides the time, the next shows it, and so on; stopBlinking forces it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ?
						View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	// Background color of the music controls
	private int toolbarColor;

	// Track to start playing, passed in the launching intent
	private int autoPlayTrack = -1;

	// Handler for posting to the UI thread
	private final Handler handler = new Handler();

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio526658_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * A vibrant color of -1 means there is no swatch color, so the music controls keep their
	 * background. A muted color of -1 makes applyToolbarColors fall back to the toolbar theme's
	 * text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(mutedColor);
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker is shared by all instances of this activity.
		return (materialThemeChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If getting track info, should get it again on restart
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Showing dialog
		outState.putString("LastBad7Html", lastBadUrl);
		// lastBadUrl travels with the state so a recreated instance still skips the stream that
		// failed.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save content of dialog if possible; otherwise won't need it
		if (showingTrackInfo && trackInfoView != null) {
			// Get scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The offset is saved only while the dialog is showing with an inflated view;
			// otherwise onCreate reads the default 0.
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", shoutcastInfo);
		outState.putString("TrackInfoDescription", descriptionInfo);

		// Playlist refresh
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause records the first fully visible row and the playback state, which
		// refreshPlaylistAdapter uses later to scroll back.
		savePlaybackPreferences();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being recreated for a configuration change
		retainingConfig = true;
		// The flag is set before delegating, so it is already true while the old instance is being
		// torn down for a configuration change.
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to register receivers for local broadcast intents
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio526658_activity_title);

		// Get a toolbar and music controls for audio and set listeners
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
			// taking one from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them on every state change; the other buttons are only wired to onClick here.
		if (playButton == null)
			playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Initialize the recycler view which is used to show a scrollable
		// list of audio tracks the user can select from.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The rows never change the RecyclerView's own size, so this lets it skip a full relayout
		// when the adapter data changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appId as not yet fetched. It is read only once per instance.
		if (appId == -1) {
			appId = AppHelper.getAppId(this);
		}
		// This local shadows the field on purpose: it also becomes true when a fetch was in
		// progress, and it only steers the choice of maximum age below, while the field keeps the
		// plain saved value.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a fetch was running when the state was saved; the restored
			// progress dialog restarts it in onPrepareDialog.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfo = true;

			// Track information
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
			descriptionInfo = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			// Shows the restored title right away, before the audio service connects and
			// updatePlayerUi may replace it.
			if (statusText != null)
				setTrackTitle(statusText);

			// Playlist refresh
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;

		// If playlist manager is not busy loading or expanding the playlist,
		// we can try to get a playlist.
		if (!Audio526658_PlaylistManager.isLoadingOrExpanding(this)) {
			// This branch runs only when the manager is idle, so a new load never overlaps one the
			// manager is already working on; a busy manager delivers its own result by broadcast.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio526658_track_types, R.array.Audio526658_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Use a maximum age of 0 if track info was showing
				// in an earlier instance
				long maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
				// Example: after a rotation while track info was open, maxAgeInMillis becomes 0
				// instead of one day.
				if (showingTrackInfo || trackInfoItem != null)
					maxAgeInMillis = 0L;

				// Load the saved playlist; the playlist manager sends
				// a broadcast when it is done.
				this.loadPlaylist(maxAgeInMillis);
			} else {
				// In the non-expandable case, the playlist is built straight from the four
				// resource arrays and shown at once, without the manager. refreshNeeded keeps its
				// earlier value, so on a first start the refresh item is removed from the menu.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio526658/playlist_967578_739462_526658";
				Playlist.Builder trackBuilder = builder.setResources(this, R.array.Audio526658_track_files, R.array.Audio526658_track_titles, R.array.Audio526658_track_descriptions, R.array.Audio526658_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.controllerClass = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// First instance of activity is being created; refresh playlist.
			if (savedInstanceState == null) {
				// Only a first instance lacks bundle values, so the expandable flags are
				// recomputed here; a recreated instance already restored them from the bundle.
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio526658_track_types, R.array.Audio526658_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio526658_PlaylistManager.isExpanding(this)) {
				// No menu exists yet at this point, so this only sets progressWhenReady;
				// onCreateOptionsMenu expands the refresh item later.
				this.showRefreshProgress();
			}
		}

		// Setting volume control stream ensures the media volume
		// buttons work and the correct stream is adjusted.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads now
		AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Save initial display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read through the window manager's default display and kept in
		// lastRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Set the initial color for toolbar views
		applyToolbarColors(-1);
	}

	// Display rotation when the activity was created
	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container used in onCreate once the deferred ad load fires.
		AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Canceling the fetch and dropping the item keeps a late callback from acting on a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		// A blink started for a paused track would go on ticking, holding this screen.
		blinkTimer.stop();
		// onStop has already unbound, so only the stale reference is dropped here.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write settings page reports no useful result code, so the permission is checked
		// again here. pendingPermissionCode and pendingRowIndex are not kept in the bundle, so
		// after recreation both are -1 and the retry is skipped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			// The pending values are set by setRingtoneWithPermission or
			// requestWriteSettingsPermission before the settings page opens.
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingRowIndex != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingRowIndex);
			} else {
				pendingPermissionCode = -1;
				pendingRowIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ids for the managed showDialog/removeDialog dialogs: the info dialog and the indeterminate
	 * fetch dialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int PROGRESS_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once for its id; the system reuses it, and onPrepareDialog fills it
		// before each showing. trackInfoView is kept in a field so onPrepareDialog and
		// onSaveInstanceState can reach its views.
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(Audio526658.this)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both dismissal paths clear the flag, so a later save no
										// longer records the dialog as open.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			}

			case PROGRESS_DIALOG: {
				ProgressDialog progress = new ProgressDialog(Audio526658.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Canceling stops the fetch and clears trackInfoItem, so the next state save does
				// not restart it; removeDialog drops the managed dialog, so it is not restored
				// after recreation.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							Audio526658.this.removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		// For the info dialog, this fills the views from the trackInfo fields. For the progress
		// dialog, this is where the fetch starts, so callers must set trackInfoItem before calling
		// showDialog(PROGRESS_DIALOG).
		super.onPrepareDialog(id, dlg);

		// Fill in the track info dialog, or start a task to get the track info.
		if (id == TRACK_INFO_DIALOG) {
			// If the dialog was dismissed, or its view is not inflated yet, nothing is filled in.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			if (trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Each optional section (artist, album, year, station info, description) shows its
				// heading, divider and text only when its string is non-empty. For example, an
				// artist of "" hides all three artist views. Every view lookup is null-checked, so
				// a layout missing one of them still works.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (shoutcastInfo != null && shoutcastInfo.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(shoutcastInfo);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (descriptionInfo != null && descriptionInfo.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(descriptionInfo);
						textView.setVisibility(View.VISIBLE);

						// Scroll to last saved position
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after layout, when the content is tall
						// enough for the saved offset. The offset is only restored when a
						// description is present.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == PROGRESS_DIALOG) {
			// A progress dialog with no item has nothing to fetch, which can happen after a
			// restore that lost the item, so it is dismissed.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams get station info instead of file tags. A url equal to lastBadUrl is
				// not fetched again, and the dialog is shown at once with LiveInfo.empty().
				if (item.type.isLiveStream()) {
					// Don't fetch live stream info if it failed before for this address
					if (isNewBadUrl(item.uri)) {
						// Live streams go to MetadataLoader for station data, and its callbacks
						// end in showTrackInfo; a stream already known to fail skips the fetch and
						// goes straight to showTrackInfo with empty info.
						trackInfoItem = item;

						// Start task to get and show shoutcast info.
						MetadataLoaderCallback callback =
								new MetadataLoaderCallback() {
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
										Toast.makeText(Audio526658.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								};
						// The task is stored in infoTask before it runs, so canceling the progress
						// dialog or destroying the activity can stop it.
						MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;
						task.execute(item.uri);
					} else {
						// The same stream failed before, so the dialog opens at once with only the
						// item's title and description.
						showTrackInfo(item, LiveInfo.empty());
					}
					return;
				}

				// File tracks are read for tags instead; assets go through an AssetFileDescriptor,
				// and everything else is downloaded by address.
				trackInfoItem = item;

				// Task to get track info from the file
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onComplete(TrackInfo info) {
						// A null info yields null for every tag, so the dialog shows the no-title
						// text and hides the artist, album and year sections.
						String title = info != null ? info.getTitle() : null, artist = info != null ? info.getArtist() : null, album = info != null ? info.getAlbum() : null, year = info != null ? info.getYear() : null;
						// A null infoTask means the fetch was canceled from the progress dialog,
						// so the result is dropped and no dialog opens.
						if (infoTask != null) {
							// Finished, so a state save no longer restarts it.
							infoTask = null;
							trackInfoItem = null;
							trackInfoTitle = title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							// The stream and description sections are this item's, not the last one's.
							shoutcastInfo = "";
							descriptionInfo = item.description;

							// Show new track info
							removeDialog(PROGRESS_DIALOG);
							showingTrackInfo = true;
							// The progress dialog is removed before the info dialog is shown, so
							// the two are never open together.
							showDialog(TRACK_INFO_DIALOG);
						}
					}
				};

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						String fileName = item.uri;
						// For example, audioFolder "audio" and url "t.mp3" give the asset path
						// "audio/t.mp3". A null or empty folder uses the url as the path.
						// A dialog restored after a rotation can come before the playlist.
						String folder = this.playlist != null ? this.playlist.audioFolder : null;
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;
						// openFd throws IOException when the asset is missing or stored
						// compressed. In that case the task never runs, the fetch state is
						// cleared, and the progress dialog is removed through the handler.
						AssetFileDescriptor afd = this.getAssets().openFd(fileName);
						task.execute(afd);
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
								}
							});
						}
					}
				} else {
					// Non-asset items are fetched by their address.
					DownloadTrackInfoTask task = new DownloadTrackInfoTask(callback);
					infoTask = task;
					task.execute(item.uri);
				}
			} else {
				if (handler != null) {
					// Posted rather than called directly, because this runs while the dialog is
					// being prepared for showing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio526658.this.removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Adjusts the inflated menu before passing it to the base class: the share item is pinned
		// or removed, and the refresh item is kept only for expandable playlists.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			// Show share as action item
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Control refresh progress from here
		if (refreshNeeded) {
			// The item is kept so showRefreshProgress and hideRefreshProgress can expand and
			// collapse its action view later; a pending progress request is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				this.showRefreshProgress();
		} else {
			refreshItem = null;
			// With no refresh item, refreshItem is null, and the progress methods only change the
			// flag.
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id is the track index, matching what
		// onCreateContextMenu adds. An index of -1 and any unlisted group are passed to the base
		// class.
		boolean handled = true;

		// The group ID is a flag indicating what type of option the
		// user selected and the item ID is an index position to the audio item.
		int groupId = item.getGroupId();
		int index = item.getItemId();

		if (index != -1) {
			switch (groupId) {
				case 1: // Set as ringtone
					if (ringtoneMenuEnabled) {
						// If the app may write system settings, the flow moves to the storage
						// permission check. Otherwise the user is asked to grant write settings,
						// and onActivityResult resumes the flow with the stored code and index.
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSION_SET_AS_RINGTONE, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_AS_RINGTONE, index);
					}
					break;
				case 2: // Set as notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSION_SET_AS_NOTIFICATION_SOUND, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_AS_NOTIFICATION_SOUND, index);
					}
					break;
				case 3: // Set as alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSION_SET_AS_ALARM_SOUND, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_AS_ALARM_SOUND, index);
					}
					break;
				case 4: // Share (listening to...)
					if (shareMenuEnabled) {
						// Builds a plain-text send intent from the chosen track's text, or shows
						// an error toast when the track or playlist is missing; no intent is
						// started in those cases.
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								String prompt = this.buildListeningText(audioItem);
								if (prompt.length() == 0) {
									String appName = AppHelper.getAppName(this, appId);
									prompt = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, prompt);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 6: // Track info
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							this.showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11: // Download and play when done
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Builds a PLAY intent for AudioService, wrapped in a PendingIntent
							// that the cache service fires when the download finishes. A second
							// PendingIntent lets the service reload the saved playlist json first.
							// Each PendingIntent gets its own IdGenerator request code, because
							// PendingIntents with the same component, action and request code
							// would otherwise be matched to one another, and the later extras
							// would be lost.
							int requestCode = IdGenerator.next();

							// Pending intent to start AudioService to play the track
							final Playlist savePlaylist = this.playlist;
							String autoPlayTitle = audioItem.title;
							final Intent activityIntent = new Intent(
									"com.TalleTra.Song.audio.action.PLAY",
									null, this,
									AudioService.class);
							activityIntent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", index);
							activityIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
							if (savePlaylist != null)
								activityIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_ID", savePlaylist.id);
							activityIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_MANAGER_PREFIX", Audio526658_PlaylistManager.getActionPrefix());
							if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
								activityIntent.putExtra("com.TalleTra.Song.extra.TITLE", autoPlayTitle);
							final Intent restoreIntent = Audio526658_PlaylistManager.createLoadIntent(this, "Audio526658_playlist.json");
							activityIntent.putExtra("com.TalleTra.Song.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), restoreIntent, 0));
							PendingIntent finalIntent = PendingIntent.getService(this, requestCode,
											activityIntent, 0);
							if (finalIntent != null) {
								// Queue the download
								if (cacheService != null)
									cacheService.enqueueDownload(audioItem.uri, false, true, finalIntent);
								else {
									Intent cacheIntent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY_INTENT", finalIntent);
									this.startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download file
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Same split as above, without autoplay: a bound service downloads
								// directly, an unbound one gets a DOWNLOAD intent.
								if (cacheService != null)
									cacheService.downloadFile(audioItem.uri);
								else {
									Intent cacheIntent = new Intent("com.TalleTra.Song.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.TalleTra.Song.extra.AUTOPLAY", false);
									this.startService(cacheIntent);
								}
							}
						}
					}
					break;
				case 13: // Pause download
					// Pausing a download needs a bound cache service; without one the choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14: // Play audio
					this.playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Switch to index
					this.playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause audio
					// The pause goes through only when the service plays this playlist and the
					// index is its current track. startIndex and autoplay are reset before the
					// pause intent is sent.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrent(index)) {
								audioService.startIndex = 0;
								audioService.setAutoplay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								this.startService(intent);
							}
						}
					}
					break;
				case 17: // Stop audio
					// Stopping uses the same checks as pausing: the service must play this
					// playlist, and the index must be its current track.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrent(index)) {
								audioService.startIndex = 0;
								audioService.setAutoplay(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18: // Restart
					if (audioService != null && playlist != null) {
						// For the playing track, the player seeks to 0 and the stored progress is
						// cleared. For any other track, only the cache service's stored progress
						// is cleared, which needs a bound cache service. The list is redrawn only
						// if something was reset.
						boolean progressReset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(index), 0);
							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // Delete download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts the service with the address.
							if (cacheService != null)
								cacheService.deleteFromCache(audioItem.uri);
							else {
								Intent cacheIntent = new Intent("com.TalleTra.Song.AudioCache.action.DELETE", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.TalleTra.Song.extra.FROM_URI", audioItem.uri);
								this.startService(cacheIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the modes stored in
		// preferences, so the menu reflects the saved settings rather than a playlist's own
		// fields.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(menuItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(menuItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				// Scrolls the current track to the top of the list, or shows a toast when there is
				// no playlist or no current track.
				if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share: {
				handled = true;
				String prompt = "";
				// When the service has a loaded track, the share text is the listening_to text for
				// its now-playing title, followed by a space and the address when the item is a
				// URL. A title equal to the no_track text is not used. Without a loaded track, the
				// displayed playlist's current item is used; if the text is still empty, the app
				// name fills it.
				if (audioService != null && audioService.isLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						prompt = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (prompt.length() > 0)
							prompt += " ";
						prompt += audioItem.uri;
					}
				} else if (this.playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						prompt = buildListeningText(audioItem);
					}
				}

				// If we don't know what song and station, let them know what app.
				if (prompt.length() == 0) {
					String appName = AppHelper.getAppName(this, appId);
					prompt = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, prompt);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle cases leave handled false, so the base class also receives these
				// items.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Playlist will be updated after manager service finishes expanding items
				handled = true;
				// Preferences are saved first so the scroll row and playback state survive the
				// playlist swap that arrives with PLAYLIST_EXPANDED.
				savePlaybackPreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
				break;
		}

		// Only unhandled items reach the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the activity returns from the background, it picks up what the manager last did: an
		// expanded playlist is expanded again, and a saved one is reloaded with the one-day limit.
		if (playlistExpandable) {
			AdLoader.reload();

			// Expand or reload the playlist depending on what the
			// playlist manager did last.
			PlaylistStatus status = Audio526658_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The playback mode is read again on every start, so preference changes made elsewhere
		// apply.
		streamType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !bindingRequested) {
			// An intent is required as an argument to bindService but let's make the
			// intent useful by requesting AudioService to start and bind.
			Intent bindIntent = new Intent("com.TalleTra.Song.audio.action.START", null, this, AudioService.class);
			// The START action and player type make the bind intent also tell AudioService how to
			// start.
			bindIntent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
			bindingRequested = true;
			this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Set from the bind on, so that onStop also undoes a bind still pending.
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// AudioService sends local broadcast intents whenever playback state changes.
		if (audioServiceReceiver == null) {
			// The playback-state filter covers state, now-playing text, position, track change and
			// error; AudioServiceReceiver handles each of them.
			final IntentFilter filter = new IntentFilter("com.TalleTra.Song.broadcast.STATE_CHANGED");
			filter.addAction("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalleTra.Song.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalleTra.Song.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalleTra.Song.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver and register it
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters it and nulls the field, so a start never registers twice.
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// SetRingtoneService sends local broadcast intents when it is done.
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalleTra.Song.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver and register it
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// PlaylistManager sends local broadcast intents when it finishes an operation.
		if (this.playlistReceiver == null) {
			// The manager's load, not-loaded, saved, expanded and error broadcasts all reach
			// PlaylistManagerReceiver.
			final IntentFilter filter = new IntentFilter("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver and register it
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Update the UI here in case the audio service is already bound.
		this.updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved when the screen stops, unless the manager is already saving or
		// expanding, in which case that operation writes the file.
		if (this.playlistExpandable && !Audio526658_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();

		// The sync pass reads the cache service, so it is canceled before the service is unbound.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		// Both flags are cleared after unbinding, so the next onStart binds again.
		if (serviceBound || bindingRequested) {
			this.unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;

		}
		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are dropped so the next start looks them up again through updatePlayerUi and
		// setTrackTitle.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears progressWhenReady, so a stopped screen does not
		// keep a pending progress request.
		this.hideRefreshProgress();
	}

	// Time views of the content controls
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Audio service sends broadcast notifications of playback status to this one
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All events are ignored unless the service is playing the displayed playlist, so another
		 * screen's playback never changes this one's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If we are not playing the current playlist, we don't care about any of these events
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.TalleTra.Song.broadcast.STATE_CHANGED".equals(action)) {
				// The intent contains the new player state.
				String stateStr = intent.getStringExtra("com.TalleTra.Song.extra.STATE");
				// The state string is turned back into the enum by name. Preparing clears progress
				// and shows pause; Stopped resets progress; Playing refreshes the whole player UI;
				// Paused starts the time blinking.
				switch (AudioService.PlayerState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is blanked, but a title showing the no_track text
						// is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows show per-track play state, so the list is redrawn after every state change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.TalleTra.Song.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seekbar
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updatePlayerUi sets from the service's duration.
					int position = intent.getIntExtra("com.TalleTra.Song.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.TalleTra.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update now playing text.
				String nowPlayingText = intent.getStringExtra("com.TalleTra.Song.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped, unless the current title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Clear the text when the player is stopped
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.TalleTra.Song.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.TalleTra.Song.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.TalleTra.Song.extra.ERROR_MESSAGE");
				// An error message replaces the title only when the intent carries one.
				if (errMsg != null)
					setTrackTitle(errMsg);
			}
		}
	}

	// Audio cache service broadcast receiver; it does nothing
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both sound-service broadcasts are received, and neither changes the screen.
			String action = intent.getAction();

			if ("com.TalleTra.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the sound was set
			} else if ("com.TalleTra.Song.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service-handoff flag is computed before playlist is replaced, because isSameAs
			// has to compare the service's playlist with the playlist shown before the load.
			if ("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the audio service the new playlist if it has none or
				// is playing the one we are displaying.
				boolean resetServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(Audio526658.this.playlist)));

				// Keep repeat mode and shuffle mode from the settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from preferences, so a loaded file never overrides the user's saved
				// repeat and shuffle choices.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Set the playlist instance from the playlist manager
				Playlist savedPlaylist = Audio526658_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist runs after playlist already refers to the loaded list, so its
					// equality check compares the service's list with the new one.
					mergePlaylist(playlist);

					refreshPlaylistAdapter();

					// Setup icons from settings.
					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();
					updateShuffleIcon(shuffleMode);
					updateRepeatIcon(repeatMode);

					// Save the data we loaded from cache
					savePlaylist();

					// Set playlist to audio service
					if (resetServicePlaylist && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					// If the service is paused on this playlist, the time starts blinking again,
					// since this load may follow a recreation.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Give the audio service the new playlist if it has none or
				// is playing the one we are displaying.
				boolean resetServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(Audio526658.this.playlist)));

				// Keep repeat mode and shuffle mode from the settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Handled like a load, except that nothing is saved here (the EXPAND intent
				// already asked the manager to save) and the refresh spinner is collapsed.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Set the playlist instance from the playlist manager
				Playlist savedPlaylist = Audio526658_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshPlaylistAdapter();

					// Setup icons from settings.
					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();
					updateShuffleIcon(shuffleMode);
					updateRepeatIcon(repeatMode);


					// Set the refreshed playlist in the audio service
					if (resetServicePlaylist && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// No wheel
				hideRefreshProgress();
			} else if ("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			} else if ("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name. Only ERROR_EXPANDING changes the screen, by
				// collapsing the spinner; load and save errors are ignored.
				String extra = intent.getStringExtra("com.TalleTra.Song.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						default:
							break;
						case ERROR_LOADING:   // fall through
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Shut off progress wheel
							hideRefreshProgress();
							break;
					}
				}
			} else if ("com.TalleTra.Song.Audio526658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved copy of the playlist; expand it now.
				expandPlaylist();
			}
		}
	}

	// Hand the playlist to the audio service, keeping the current track
	private void mergePlaylist(Playlist newPlaylist) {
		// Hands a new playlist to the service without losing its place. If the service's list
		// differs from the one shown but isSameAs the new one, the service's current item is
		// looked up in the new list, first as an item and then by address. Example: the service
		// plays item X at index 3 of its old list, and X sits at index 5 in the new one, so the
		// new list's current index becomes 5. If the lists neither are equal nor pass isSameAs,
		// the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied over, so the list shows the right play or pause state
				// before the next broadcast.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Expand playlist
	private void expandPlaylist() {
		// Puts a freshly built playlist with the preference modes into the manager, then sends
		// EXPAND with the four resource array ids and the json file name, with saving requested.
		// The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("com.TalleTra.Song.Audio526658.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio526658_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio526658/playlist_967578_739462_526658";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.controllerClass = getClass().getName();
		Audio526658_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526658_track_files);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526658_track_titles);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526658_track_descriptions);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526658_track_types);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526658_playlist.json");
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeInMillis) {
		// The result arrives as PLAYLIST_LOADED with the manager's current playlist, or as
		// PLAYLIST_NOT_LOADED, which triggers an expand.
		Intent intent = new Intent("com.TalleTra.Song.Audio526658.PlaylistManager.action.LOAD", null,
				this, Audio526658_PlaylistManager.class);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526658_playlist.json");
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.TalleTra.Song.Audio526658.PlaylistManager.action.SAVE", null, this, Audio526658_PlaylistManager.class);
		intent.putExtra("com.TalleTra.Song.PlaylistManager.extra.FILENAME", "Audio526658_playlist.json");
		// The displayed list goes into the manager's current-playlist slot before the SAVE intent
		// is sent, so the slot already holds it when the service handles the intent.
		Audio526658_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Show the playlist in the list and start a pending track if needed.
	private void refreshPlaylistAdapter() {
		// Creates the adapter the first time and only swaps its playlist afterwards, then scrolls
		// to the row saved by savePlaybackPreferences.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526658));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Play the requested track if the service is stopped, or paused
		// on another playlist.
		boolean playerIsExpected = false;
		// A launch-requested track is handled here only if the service is already bound; otherwise
		// onServiceConnected handles it. The track plays when the service is stopped, or paused on
		// another playlist. Example: autoPlayTrack 2 while paused on this same playlist plays
		// nothing, yet the request is still used up.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				playerIsExpected = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !playerIsExpected)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.playFirstPending) {
				playerIsExpected = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !playerIsExpected)) {
					this.playTrackAt(0);
				}
			} else {
				// With no autoplay request pending, nothing else is done.
				return;
			}
			this.playFirstPending = false;
		}
	}

	// Preferences holding repeat/shuffle mode
	private SharedPreferences getPrefs() {
		// A named file shared by every screen that calls it, unlike getPreferences, which holds
		// this activity's own scroll row and playback state.
		return (this.getSharedPreferences("com.TalleTra.Song.AudioActivity", Context.MODE_PRIVATE));
	}

	// Pick up repeat mode from preferences
	private Playlist.RepeatMode getRepeatMode() {
		String stateStr;
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// An absent key yields OFF. The playlist and service fallbacks below run only when
			// preferences yield no mode.
			stateStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stateStr);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return (mode);
	}

	// Pick up shuffle mode from preferences
	private Playlist.ShuffleMode getShuffleMode() {
		String stateStr;
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// An absent key yields SEQUENTIAL, mirroring getRepeatMode.
			stateStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(stateStr);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (mode);
	}

	private void savePlaybackPreferences() {
		// Save the scroll position (first completely visible row) and playback state
		if (layoutManager != null) {
			// With no fully visible row (an empty list), row 0 is stored.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) // empty
				pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);

					// Playback state
					if (playlist != null) {
						// The player state name and current index are written only when a playlist
						// exists; the scroll row is written either way.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isNewBadUrl(String url) {
		// A null address counts as known bad, so no fetch starts and the dialog shows empty info.
		// Example: lastBadUrl null and url "a" give true.
		boolean isNewUrl = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				isNewUrl = true;
			}
		}

		return (isNewUrl);
	}

	private String buildListeningText(AudioItem audioItem) {
		// Appends whichever of artist, album and year are present, in brackets after the title.
		// Examples: artist A and year Y give "T (A, Y)"; all three give "T (A, B, Y)". A URL item
		// then gets its address after a space. Without a title, the address alone is used. The
		// result is wrapped in the listening_to format string.
		String radioTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean bHasArtist = (artist != null && artist.length() > 0);
				boolean bHasAlbum = (album != null && album.length() > 0);
				boolean bHasYear = (year != null && year.length() > 0);
				if (bHasArtist || bHasAlbum || bHasYear) {
					title += " (";
					if (bHasArtist)
						title += artist;
					if (bHasAlbum) {
						if (bHasArtist)
							title += ", ";
						title += album;
						if (bHasYear) {
							title += ", " + year;
						}
					} else if (bHasYear) {
						if (bHasArtist)
							title += ", ";
						title += year;
					}
					title += ")";
				}
				if (audioItem.isUrl()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				radioTitle = title;
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0)
					radioTitle = audioItem.uri;
			}
		}

		return (getString(R.string.listening_to, radioTitle));
	}

	// Lets the user know the playlist is refreshing
	private void showRefreshProgress() {
		// The flag stays true only when the refresh item is missing, so onCreateOptionsMenu can
		// expand the item once it exists.
		progressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears the pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	private void updatePlayerUi()  {
		// Show player UI
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// When the service plays this playlist, the seek bar is enabled, sized to the track's
		// duration and set to its position, with the time labels formatted to match. A position or
		// duration of -1 shows "0:00".
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isLoaded()) {
					// Set max to the length of the active track
					seekBar.setMax(audioService.getDuration());

					// Update status text from actual content.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// The title is taken from the service only when nothing real is shown yet: no
					// view, no text, or the no_track text.
					int pos = audioService.getPosition();
					String text = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else
						seekBar.setProgress(0);
					setCurrentTimeText(text);

					// Update total time
					int total = audioService.getDuration();
					text = "0:00";
					if (total != -1)
						text = TimeFormatter.format(total);
					setTotalTimeText(text);

					// Update every second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				// The listener is replaced on every call. Only user drags seek, and they seek only
				// while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// Seek within the track if we are playing the current playlist
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Show play or pause button depending on state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Clear out audio controls
				seekBar.setEnabled(false);
				// When the service is not playing this list, every control is reset to idle and
				// the rows are redrawn.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void applyToolbarColors(final int mutedColor) {
		// A muted color of -1 uses the toolbar theme's text color. If the theme attribute does not
		// resolve, activeColor keeps its previous value and the inactive color equals the active
		// one. The inactive color is used only for the shuffle and repeat indicators.
		if (mutedColor == -1) {
			// Use primary color of the toolbar theme by default
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context wrapped = ThemeUtils.createThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getTextColor(wrapped);
			}
		} else {
			activeColor = mutedColor;
		}

		// Set initial colors for inactive controls
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context wrapped = ThemeUtils.createThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getIndicatorColor(wrapped, activeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Inactive controls
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}


	/**
	 * The view is looked up once and cached; the lookup is retried on later calls until it
	 * succeeds.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second only while the service reports playing, so the chain
			// ends on its own at pause or stop.
			if (audioService != null && Audio526658.this.seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					Audio526658.this.seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					Audio526658.this.seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					Audio526658.this.seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Start player service
					if (audioService != null) {
						// Hands the displayed playlist to the service and plays its current index,
						// or index 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.TalleTra.Song.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								Audio526658.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								Audio526658.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this list, the previous or next action goes to it;
					// otherwise only the list's own selection moves, and the rows are redrawn.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle: {
					// Update shuffle status
					Playlist.ShuffleMode mode = getShuffleMode();
					// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a
					// toast naming the new state.
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Update repeat status; toggle through all values
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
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
					break;
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
								final String toastText) {
		// Update both playlists; user may be playing a different mode
		// than that selected for the current playlist.
		if (this.playlist != null) {
			// The displayed list is reshuffled when shuffle turns on. The service's list is
			// reshuffled only when it does not match the displayed one, so only one shuffle() call
			// is made when they match.
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isPlaying = this.playlist != null && servicePlaylist.matches(this.playlist);
				if (!isPlaying)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// The saved mode is what getShuffleMode returns from now on, for this and later
				// screens.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL tints the shuffle icon with the inactive color and SHUFFLE with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int drawableId = R.drawable.ic_shuffle_black_24dp;
			int switchColor = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(drawableId));
					switchColor = inactiveColor;
					break;
				case SHUFFLE:
					switchColor = activeColor;
					break;
				default:
					switchColor = inactiveColor;
					button.setImageDrawable(getResources().getDrawable(drawableId));
					button.setColorFilter(switchColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(switchColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
							   final String toastText) {
		// The service, the displayed list and preferences all get the new mode, so whichever of
		// them is read next agrees.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one
		// icon and ALL_TRACKS the plain icon, both in the active color.
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int drawableId = 0;
			int switchColor = inactiveColor;
			switch (mode) {
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					view.setImageDrawable(getResources().getDrawable(drawableId));
					switchColor = inactiveColor;
					break;
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					view.setImageDrawable(getResources().getDrawable(drawableId));
					switchColor = activeColor;
					break;
				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					view.setImageDrawable(getResources().getDrawable(drawableId));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					switchColor = activeColor;
					break;
				default:
					drawableId = R.drawable.ic_repeat_black_24dp;
					switchColor = inactiveColor;
					view.setImageDrawable(getResources().getDrawable(drawableId));
					view.setColorFilter(switchColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(switchColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no view is found, so the text survives a state save.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void startBlinking() {
		// The timer keeps toggling the time view until stopBlinking runs; onDestroy also stops it.
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking() {
		// Does nothing until currentTimeView has been found by setCurrentTimeText; otherwise it
		// stops the timer and leaves the time visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible; pause is shown only when playing and the
		// service plays the displayed playlist.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		// Show play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Show pause button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Shows the track info dialog for an item and its live stream info
	private void showTrackInfo(AudioItem item, LiveInfo info) {
		// The fetch state is cleared at once, while all dialog work is posted through the handler,
		// so a callback running on any thread never touches views directly.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio526658.this.removeDialog(PROGRESS_DIALOG);
					String lineSeparator = System.getProperty("line.separator");
					// Compared with LiveInfo.empty() by reference. Real info gets the online or
					// offline status, listener counts, peak, maximum and bitrate, joined by line
					// separators; empty info leaves only the title and description. Tag fields are
					// blanked in both cases.
					if (info != null && info != LiveInfo.empty()) {
						trackInfoTitle = item.title;
						if (info.getDescription().length() > 0)
							trackInfoTitle += lineSeparator + lineSeparator + info.getDescription();

						// Show shoutcast status and other items
						shoutcastInfo = getString(
								info.online != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_bitrate,
								info.bitrate);
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						descriptionInfo = item.description;
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						descriptionInfo = item.description;

					}
					// The scroll offset is reset, so a new info dialog opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio526658.this.showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	// Shows a short toast, reusing the same toast instance
	private void showToast(String text) {
		// Empty or null text shows nothing.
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

	// Name of the sound type for messages
	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are accepted, and every caller here passes one of
		// them.
		int titleId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);

		}
		return (getString(titleId));
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
	{
		// The request code is the pendingPermissionCode sent by setRingtoneWithPermission.
		switch (code) {
			// The request code is one of the set-as-sound codes, and the sound is set only when
			// the first result is granted; an interrupted request arrives with empty arrays and
			// sets nothing.
			case PERMISSION_SET_AS_RINGTONE:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRowIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_SET_AS_NOTIFICATION_SOUND:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRowIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_SET_AS_ALARM_SOUND:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRowIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(code, permissions, results);
				break;
		}

		// The pending state is cleared whatever the outcome, so a later settings result cannot
		// replay it.
		this.pendingPermissionCode = -1;
		this.pendingRowIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and switches on which button was pressed; the cancel
		// listener covers back and outside touches.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(final int permissionCode, final int rowIndex) {
		// The code and index are stored before the prompt so onActivityResult can resume the flow
		// after the settings page returns.
		this.pendingPermissionCode = permissionCode;
		this.pendingRowIndex = rowIndex;

		// Confirm before opening the system settings page.
		String message = Audio526658.this.getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the write settings page for this package.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's own package, with request
						// code PERMISSION_REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.TalleTra.Song"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel or No button
						Audio526658.this.pendingPermissionCode = -1;
						Audio526658.this.pendingRowIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Close button
				Audio526658.this.pendingPermissionCode = -1;
				Audio526658.this.pendingRowIndex = -1;
			}
		});
	}

	private void setRingtoneWithPermission(final int permissionCode, final int rowIndex) {
		// If storage permission is already granted, the sound is set at once and the pending state
		// cleared. Otherwise the pending code doubles as the request code, and
		// onRequestPermissionsResult finishes the job.
		this.pendingPermissionCode = permissionCode;
		this.pendingRowIndex = rowIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (permissionCode) {
				case PERMISSION_SET_AS_RINGTONE:
					setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_AS_NOTIFICATION_SOUND:
					setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_AS_ALARM_SOUND:
					setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionCode = -1;
			this.pendingRowIndex = -1;
		} else {
			// Explain before asking again if the permission was denied before
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier denial, the user is told why before the system prompt;
				// declining or closing clears the pending state.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio526658.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio526658.this.pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel or No button
								Audio526658.this.pendingPermissionCode = -1;
								Audio526658.this.pendingRowIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Close button
						Audio526658.this.pendingPermissionCode = -1;
						Audio526658.this.pendingRowIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(Audio526658.this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						this.pendingPermissionCode);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean success = true;
		// Before Android M, write settings needs no runtime grant, so this is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
			success = Settings.System.canWrite(this);
		}

		return (success);
	}

	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
		// none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsSound(final int rowIndex, int setAsType) {
		// Make sure external storage is writable
		String state = Environment.getExternalStorageState();
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a radio when setting a ringtone. The first failure shows a toast naming the problem.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Directly launch background service to set ringtone.
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(rowIndex))
					audioItem = currentPlaylist.getItem(rowIndex);
				if (audioItem != null) {
					// A live stream cannot be set as a sound
					if (!audioItem.type.isLiveStream()) {
						// Notification and alarm sounds are allowed without a radio; only a
						// ringtone needs one.
						if (hasCellularRadio() || setAsType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.TalleTra.Song.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
							intent.putExtra("com.TalleTra.Song.SetRingtoneService.RINGTONE_TYPE", setAsType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String soundTypeName = this.getSoundTypeName(setAsType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = this.getSoundTypeName(setAsType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	// Starts playing the track at the given index
	private void playTrackAt(int index) {
		// The index is set on the list even when nothing can play, so the selection still moves.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playing needs both an adapter item at that index and a service reference; then the list
		// is handed over and a play intent for that index is sent.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TalleTra.Song.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// audioService can still be set while serviceBound is false after
			// onServiceDisconnected. In that case the play intent is also used to bind again, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	@Override
	public void onItemClick(int position) {
		// Called by the adapter when a track is tapped
		if (position < 0)
			return;

		// Negative positions are ignored before this point.
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group of each menu item tells which option was chosen and
		// the item ID is the index of the track.
		Playlist currentPlaylist = playlist;
		// Group ids match the cases in onContextItemSelected. Track info is offered only when the
		// item exists, and the ringtone entry only on devices with a radio.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && hasCellularRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// This connection allows the activity to communicate with the
	// AudioService, show current playback status and let the user
	// pause or resume playback.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service object, which is read here.
			audioService = (AudioService)((ServiceBinder)service).reference.get();

			// Set binding flag so onStop can unbind from service
			serviceBound = true;

			// The UI is refreshed first, and the time blinks if the service is already paused on
			// this list.
			updatePlayerUi();

			// Blink the time if the service is paused on our playlist
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// Use the service's playlist if it has the same content,
				// otherwise give the service our playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs ours is adopted, so the screen and the
				// service share one object. An empty or missing service list is replaced by ours.
				// A different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}

				// A pending autoplay from the launch intent is done here, once the service exists,
				// and then cleared.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}
			// Icons follow the saved preference modes, not the adopted list's fields.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// bindingRequested stays true, so onStop still unbinds.
			serviceBound = false;
		}
	};

	// This connection allows the activity to communicate
	// with the AudioCacheService.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();

			// Set binding flag
			cacheBound = true;

			// Points the service at its cache files, then starts a sync pass over the displayed
			// playlist.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Audio526658_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Both the bound flag and the helper are reset when the service disconnects
			// unexpectedly.
			serviceHelper = null;
		}
	};

	// Checks that a cached file exists
	private boolean isCachedFileAvailable(String fileName) {
		// An empty or null file name, or an unbound cache service, counts as not cached.
		return (cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getCachedPath(fileName)).exists());
	}

	// Brings the cache status of the playlist items up to date
	final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Walks the playlist in the background and brings each cache record in line with the
			// files on disk and the player state. It returns whether it changed anything, so
			// onPostExecute redraws only when needed. Example: a DOWNLOADED record whose file is
			// gone becomes NONE.
			boolean didAnything = false;
			Playlist playlist = Audio526658.this.playlist;
			if (playlist != null && cacheService != null) {
				// Files are checked only on wifi, so off wifi every file counts as missing: pinned
				// items lose their flag and DOWNLOADED items are set to NONE.
				boolean playbackEnabled = NetworkUtils.isWifi();
				boolean downloadEnabled = NetworkUtils.isOnline();
				if (audioService != null) {
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no item here counts as current.
					boolean isPlayingCurrent = Audio526658.this.playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isPlayingCurrent ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int count = Audio526658.this.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = Audio526658.this.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								if (cacheItem.pinned) {
									// If item is flagged, make sure it is still in cache
									boolean cacheExists = playbackEnabled && isCachedFileAvailable(cacheItem.filename);
									// A pinned record whose file cannot be confirmed is unpinned.
									if (!cacheExists) {
										cacheService.setItemFlag(itemUri, false);
										didAnything = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record with its file present is pinned; without
									// it, it is reset to NONE.
									boolean cacheExists = playbackEnabled && isCachedFileAvailable(cacheItem.filename);
									if (cacheExists)
										cacheService.setItemFlag(itemUri, true);
									else {
										cacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
									didAnything = true;
								}
								CacheItem.CacheState itemStatus = cacheItem.state;
								// Queued downloads resume only while online and only for
								// downloadable, non-live items.
								if (downloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri);
									}
								} else if (itemStatus == CacheItem.CacheState.PLAYING ||
										itemStatus == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one is reset to STOPPED.
									if (!isPlayingCurrent || !isCurrentItem) {
										cacheService.setItemStatus(itemUri,
												CacheItem.CacheState.STOPPED);
										didAnything = true;
									}
								}
							}
							// The current track's record takes the live player state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState status = audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									cacheService.setItemStatus(itemUri, status);
									didAnything = true;
								} else {
									if (audioService.isPaused()) {
										CacheItem.CacheState status =
												CacheItem.CacheState.PAUSED;
										cacheService.setItemStatus(itemUri, status);
										didAnything = true;
									}
								}
							}
						}
					}
				} else {
					// With no audio service, only the file checks run; a pinned record whose file
					// exists is skipped and counts as no change.
					int count = Audio526658.this.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = Audio526658.this.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								if (cacheItem.pinned) {
									// If item is flagged, make sure it still exists
									boolean cacheExists = playbackEnabled && isCachedFileAvailable(cacheItem.filename);
									if (!cacheExists)
										cacheService.setItemFlag(itemUri, false);
									else
										continue;
									didAnything = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = playbackEnabled && isCachedFileAvailable(cacheItem.filename);

									if (cacheExists)
										cacheService.setItemFlag(itemUri, true);
									else {
										cacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
									didAnything = true;
								}
							}
						}
					}
				}
			}
			return (didAnything);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the pass finished without being canceled and changed
			// at least one record.
			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Request code for the write-settings page; the three codes below mark the sound type and also
	 * serve as permission request codes.
	 */
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private final static int PERMISSION_SET_AS_RINGTONE = 1;
	private final static int PERMISSION_SET_AS_NOTIFICATION_SOUND = 2;
	private final static int PERMISSION_SET_AS_ALARM_SOUND = 3;

	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons, then reused.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
}
