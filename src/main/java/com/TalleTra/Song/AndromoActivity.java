/*
 * Builds each screen in a fixed order through overridable hooks. onCreate first initialises
 * NetworkUtils and lets the subclass set its layout. When the subclass enables a toolbar and the
 * layout has one, it installs that toolbar as the action bar with Up shown, tints the status bar
 * when asked, and schedules onDelayedAdLoad one second later. onPostCreate reports the toolbar's
 * colours, onStart logs the screen view, and onDestroy cancels the pending ad load.
 */
package com.TalleTra.Song;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout through its {@link #setContentView()}
 * hook, the layout's toolbar as the action bar with Up shown when a parent screen is reachable,
 * and calls the other hooks where their names say.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final String TAG = "AndromoActivity";
	/** Ads load this long after the screen is created. */
	private static final long AD_DELAY_MS = 1000;
	/**
	 * Created while the activity is being built, so it posts to the main looper and
	 * onDelayedAdLoad runs on the UI thread.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Decides whether one of a screen's parent screens can be reached, for Up navigation. */
	public static class ParentHelper {
		public ParentHelper() {
		}

		/** True when a class that the screen names as its parent is an activity of this app. */
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses name parents, so any other activity counts as having
			// none.
			if (!(activity instanceof AndromoActivity)) return false;
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null) return false;
			for (String parent : parents) {
				try {
					// getActivityInfo throws NameNotFoundException for a class that is not
					// declared as an activity of this package. The first parent that is declared
					// therefore ends the search with true.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app
				}
			}
			return false;
		}
	}

	/** Sets the screen's layout; called inside {@link #onCreate}. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		// By default a screen has no parents, so ParentHelper.isReachable returns false for
		// screens that do not override this.
		return new String[0];
	}

	/** Called a moment after the screen is created, to load its ads. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the toolbar's colours are known: its background and the colour of its text,
	 * -1 for either that is not known.
	 */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		setContentView();
		// findViewById runs only after setContentView() has set the layout. A screen that enables
		// the toolbar but has no R.id.toolbar in its layout gets no action bar here.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// Tapping Up arrives as android.R.id.home in onOptionsItemSelected, which finishes the
			// screen.
			if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// setStatusBarColor exists only from API 21 on, hence the version check.
		if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
		// Example: a screen created and destroyed within 1000 ms never gets onDelayedAdLoad,
		// because onDestroy removes this callback.
		adHandler.postDelayed(delayedAdLoad, AD_DELAY_MS);
	}

	/** The toolbar's colours are ready once the screen has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute the resolved id is 0, and the text colour is
			// reported as -1. The background is always resolved from colorPrimary.
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
					theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme)) : -1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics service is not part of the app: the screen view is only logged.
		Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so a pending ad load never runs on a destroyed screen.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Finishes the menu that a screen has inflated. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen, returning to whatever is below it in the back stack; it does not
		// start the parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
