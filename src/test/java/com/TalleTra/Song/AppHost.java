/*
 * Drives the app under Robolectric the way the system would, with every step waiting for the app
 * to settle. Each user action calls pump, which delivers the queued service starts to the matching
 * service, runs the IntentServices' worker loopers, then idles the main looper so that broadcasts
 * and callbacks run and may start more services. AudioService and AudioCacheService are single
 * instances made with the host and bound through the application shadow; every other service is an
 * IntentService, created on its first start and kept until it stops itself. The reading methods
 * turn the current activity's views, menus, dialogs, toasts, downloads and default sounds into
 * plain text.
 */
package com.TalleTra.Song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app under Robolectric: runs the services that the app starts and
 * binds (one instance each of AudioService and AudioCacheService, the IntentServices once per
 * intent), plays every track as 30 s of audio, and reads back what a screen shows.
 */
class AppHost {
	/**
	 * Every data source reports this duration to the shadow media player.
	 */
	static final int TRACK_MS = 30000;
	/**
	 * Field initializers run in order, so statics are reset before the two services below are
	 * created.
	 */
	final Application app = newProcess();
	/**
	 * Made once per host, so every bind and start reaches the same service instance.
	 */
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/**
	 * Set by launch; the reading and pressing methods all work on this activity.
	 */
	ActivityController<? extends Activity> screen;
	/**
	 * Shared by all services, so every onStartCommand gets a new id, as stopSelf with an id
	 * expects.
	 */
	private int startId;
	/**
	 * The toast count at the last screenText, so each toast is reported only once.
	 */
	private int toastsShown;

	/** A new process: no cache map is registered yet, and the local broadcasts start afresh. */
	private static Application newProcess() {
		// The field names must match the static fields in the app's classes and in
		// LocalBroadcastManager.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		return RuntimeEnvironment.getApplication();
	}

	AppHost() {
		// Every track reports 30 s and is prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// The device has its external storage mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Background tasks run at once, so that each step's results are there when it ends.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// AudioService is bound with its START and PLAY intents, the cache with a plain one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T launch(String screenName) throws ClassNotFoundException {
		// The class is looked up by simple name in the app's package; a wrong name throws
		// ClassNotFoundException.
		Class<T> type = (Class<T>) Class.forName("com.TalleTra.Song." + screenName);
		// setup creates, starts and resumes the activity; pump then delivers what it started on
		// the way.
		screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
		pump();
		return (T) screen.get();
	}

	Activity activity() {
		return screen.get();
	}

	/** Rotates the screen: the activity is destroyed and created again with its saved state. */
	void rotate() {
		// The app sees a real destroy and re-create with saved state, so a screen must rebind its
		// services afterwards.
		screen.recreate();
		pump();
	}

	/** Delivers what the app started and runs the main looper, until nothing more is pending. */
	void pump() {
		boolean more;
		do {
			deliverStarted();
			// finishWork returns true whenever at least one IntentService was registered at the
			// start of the pass, so the loop runs until each has stopped itself and no start is
			// queued.
			more = finishWork();
			// what the finished work broadcast, which may start more
			ShadowLooper.idleMainLooper();
			// peek does not take the intent off the queue; the next pass delivers it.
			more |= shadowOf(app).peekNextStartedService() != null;
		} while (more);
	}

	/** Delivers what the app started, without waiting for the IntentServices' work. */
	void deliverStarted() {
		// Work posted to the main looper runs first, since it may start services.
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Starts are taken off the queue in order, and idling after each lets its results start
		// more.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits until each running IntentService has done its queued work, then stops those that stopped themselves. */
	private boolean finishWork() {
		boolean worked = false;
		for (java.util.Iterator<ServiceController<? extends IntentService>> it = intentServices.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends IntentService> controller = it.next();
			// mServiceLooper is the IntentService's worker looper; idling it runs each queued
			// onHandleIntent on this thread.
			android.os.Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(looper).idle();
			// Only a service that called stopSelf is destroyed; one that did not stays registered
			// for the next start.
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
			worked = true;
		}
		return worked;
	}

	/** The IntentServices that run, by class, each on its own worker thread as on Android. */
	private final java.util.Map<String, ServiceController<? extends IntentService>> intentServices = new java.util.LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			// Every intent for AudioService is treated as a command, its bind intents included.
			audio.get().onStartCommand(intent, 0, ++startId);
		} else if (name.equals(AudioCacheService.class.getName())) {
			// a bind intent, which has no action, is no command
			if (intent.getAction() != null) cache.get().onStartCommand(intent, 0, ++startId);
		} else {
			ServiceController<? extends IntentService> controller = intentServices.get(name);
			if (controller == null) {
				try {
					// The first start creates the service; later starts reuse it while it is
					// registered, as the system does.
					controller = Robolectric.buildService((Class<? extends IntentService>) Class.forName(name)).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				intentServices.put(name, controller);
			}
			// An IntentService only queues the intent here; the work runs later in finishWork.
			controller.get().onStartCommand(intent, 0, ++startId);
			// A service that stops itself on a cancel, as FileDownloader does, is destroyed.
			String action = intent.getAction();
			// Only an intent whose action ends in ".action.CANCEL" leads to this early destroy.
			if (action != null && action.endsWith(".action.CANCEL") && shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				intentServices.remove(name);
			}
		}
	}

	RecyclerView.ViewHolder row(int position) {
		RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
		// A fixed 1080 by 8000 layout lets the list create holders for the rows that fit; a row
		// past that area is reported as missing.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		if (row == null) throw new IllegalArgumentException("The list has no row " + position);
		return row;
	}

	/** A tap on a row. */
	void tap(int position) {
		// The click goes through RowHolder, so it reaches the screen's listener with the row's
		// adapter position.
		row(position).itemView.performClick();
		pump();
	}

	/** A press on a view of the screen, such as R.id.play. */
	void press(int id) {
		View view = activity().findViewById(id);
		if (view == null) throw new IllegalArgumentException("The screen has no such view");
		view.performClick();
		pump();
	}

	/** A choice from the options menu, such as R.id.shuffle_mode_on. */
	void menu(int id) {
		android.view.MenuItem item = ((android.support.v7.widget.Toolbar) activity().findViewById(R.id.toolbar)).getMenu().findItem(id);
		if (item == null) throw new IllegalArgumentException("The menu has no such item");
		// The screen's handler is called directly, without a toolbar tap.
		activity().onOptionsItemSelected(item);
		pump();
	}

	/** The context menu of a row, as a long press builds it. */
	android.view.Menu contextMenu(int position) {
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity());
		// createContextMenu calls the row's RowHolder, so the menu holds the screen's entries and
		// any cache entries.
		row(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** A long press on a row, then the context menu entry with the given title. */
	void contextChoice(int position, String title) {
		contextChoiceWithoutWaiting(position, title);
		pump();
	}

	/** The same, without waiting for the work that the choice starts in the background. */
	void contextChoiceWithoutWaiting(int position, String title) {
		android.view.Menu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as strings, and the first match wins.
			if (String.valueOf(menu.getItem(i).getTitle()).equals(title)) {
				activity().onContextItemSelected(menu.getItem(i));
				// Only the starts are delivered; work queued on IntentServices stays unrun until
				// the next pump.
				deliverStarted();
				return;
			}
		}
		throw new IllegalArgumentException("No entry " + title + " in the context menu of row " + position);
	}

	/** A press on a button of the dialog that shows, such as DialogInterface.BUTTON_POSITIVE. */
	void dialogButton(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// The latest dialog must be a support AlertDialog with that button, or this throws.
		pump();
	}

	/**
	 * The user's answer to what the system asks, as the system gives it: the result of the
	 * write-settings or request-permissions screen that the app opened. After a refusal the app
	 * may explain first when it asks again, as on a device.
	 */
	void answerSystem(boolean allow) {
		org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity());
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		// A plain startActivity, such as a share, is listed here too, with a negative code.
		while (asked != null && asked.requestCode < 0) asked = shadow.getNextStartedActivityForResult();
		// Throws when the app started no activity for a result.
		if (asked == null) throw new IllegalArgumentException("Nothing asks");
		// The write-settings screen answers only with its result code, after the setting itself is
		// changed on allow.
		if (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.intent.getAction())) {
			if (allow) allowWriteSettings(true);
			shadow.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else {
			// A permission request carries the permission names; each gets the same answer, and
			// the result code is RESULT_OK either way since the answer travels in the results
			// array.
			String[] permissions = asked.intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			if (allow) shadowOf(app).grantPermissions(permissions);
			int[] results = new int[permissions.length];
			java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
			// After a refusal the rationale flag is set, so the app may explain before it asks
			// again.
			for (String permission : permissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
					.putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
					.putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		}
		pump();
	}

	/** Whether the app may change system settings, as the user set it on the settings screen. */
	void allowWriteSettings(boolean allow) {
		// A refusal sets MODE_ERRORED rather than clearing the mode.
		shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
				android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				allow ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	/** A drag of the seek bar to the given position. */
	void seek(int millis) {
		SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
		seekBar.setProgress(millis);
		// The listener is called again with fromUser set to true, as a drag by the user reports
		// it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		pump();
	}

	/** Lets the given time pass on the main looper, delivering what starts meanwhile. */
	void wait(int millis) {
		// The looper's clock moves forward, so delayed posts up to that time run.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		pump();
	}

	String text(int id) {
		View view = activity().findViewById(id);
		// A missing view or one that is not a TextView reads as "".
		return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
	}

	boolean visible(int id) {
		View view = activity().findViewById(id);
		// A missing view counts as not visible.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/** The rows as the list shows them, one line each. */
	String rows() {
		RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// Fresh holders are created and bound for each position, so every row is listed
			// however many fit on screen.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.append(i).append(": ").append(((TextView) holder.itemView.findViewById(R.id.row_title)).getText())
					.append(" | ").append(((TextView) holder.itemView.findViewById(R.id.row_description)).getText()).append('\n');
		}
		return rows.toString();
	}

	/** Everything the screen shows, as text. */
	String screenText() {
		SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
		StringBuilder text = new StringBuilder()
				.append("== ").append(activity().getTitle()).append(" ==\n")
				.append(rows())
				.append("status: ").append(text(R.id.track_title)).append('\n')
				.append("time: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total))
				.append("  seek: ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n')
				.append("buttons: ").append(visible(R.id.play) ? "[play]" : "").append(visible(R.id.pause) ? "[pause]" : "")
				.append(" prev next shuffle repeat\n");
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu runs first, so the checked states match the current modes.
		activity().onPrepareOptionsMenu(menu);
		text.append("menu:");
		for (String name : new String[]{"shuffle_mode_off", "shuffle_mode_on", "repeat_mode_off", "repeat_mode_single", "repeat_mode_all"}) {
			// Ids are looked up by name, so a name the app lacks gives no entry instead of a
			// compile error.
			android.view.MenuItem item = menu.findItem(app.getResources().getIdentifier(name, "id", app.getPackageName()));
			if (item != null && item.isChecked()) text.append(' ').append(name);
		}
		text.append(menu.findItem(R.id.refresh) != null ? " refresh" : "").append('\n');
		// getNextStartedActivity takes the intent off the queue, so a share is shown once.
		Intent started = shadowOf(activity()).getNextStartedActivity();
		if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
			text.append("shared: ").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
		}
		// listFiles returns null when the cache folder does not exist, so nothing is listed then.
		java.io.File[] downloads = new java.io.File(app.getFilesDir(), "audio_cache").listFiles();
		if (downloads != null && downloads.length > 0) {
			text.append("downloaded:");
			for (java.io.File file : downloads) text.append(' ').append(file.getName()).append(" (").append(file.length()).append(" bytes)");
			text.append('\n');
		}
		String[] sounds = {"ringtone", "notification", "alarm"};
		for (int i = 0; i < sounds.length; i++) {
			// 1 << i gives 1, 2 and 4, which are TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
			// in the order of sounds.
			android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(app, 1 << i);
			if (sound == null) continue;
			try (android.database.Cursor cursor = app.getContentResolver().query(sound, new String[]{android.provider.MediaStore.MediaColumns.TITLE}, null, null, null)) {
				// The title comes from the MediaStore row that the default sound points to.
				if (cursor != null && cursor.moveToFirst()) text.append("default ").append(sounds[i]).append(": ").append(cursor.getString(0)).append('\n');
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("dialog:\n");
			appendTexts(dialog.getWindow().getDecorView(), text);
		}
		// Only a toast shown since the last call is reported, and then only the latest one.
		if (ShadowToast.shownToastCount() > toastsShown) text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsShown = ShadowToast.shownToastCount();
		return text.toString();
	}

	private static void appendTexts(View view, StringBuilder text) {
		// A hidden view hides its whole subtree, so none of its text is listed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) appendTexts(group.getChildAt(i), text);
		}
	}
}
