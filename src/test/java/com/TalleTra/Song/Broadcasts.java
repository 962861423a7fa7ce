/*
 * Records local broadcasts for tests by registering itself with the app's LocalBroadcastManager
 * when it is constructed. It has no way to unregister, so it keeps receiving for the rest of the
 * test. Its readers idle the main looper first, so broadcasts still queued there are delivered
 * before the list is read.
 */
package com.TalleTra.Song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order. */
class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Adds CATEGORY_DEFAULT, so broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The actions received so far, each less the given prefix. */
	List<String> actions(String prefix) {
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) actions.add(intent.getAction().replace(prefix, ""));
		return actions;
	}

	Intent last() {
		ShadowLooper.idleMainLooper();
		// Throws if nothing has been received.
		return received.get(received.size() - 1);
	}
}
