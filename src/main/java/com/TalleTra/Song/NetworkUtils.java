/*
 * Answers connectivity questions from the ConnectivityManager's active network, using a context
 * set once through init; before init every check reports false.
 */
package com.TalleTra.Song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the network, for the cache; {@link #init} gives it the app's context. */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	static void init(Context context) {
		// Storing the application context rather than the one passed keeps an Activity from being
		// held by this static field.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		if (appContext == null) return null;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/** A network is connected. */
	public static boolean isAvailable() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	/** Online, so that downloads may go on. */
	public static boolean isOnline() {
		return isAvailable();
	}

	/** Connected through wifi. */
	public static boolean isWifi() {
		NetworkInfo network = activeNetwork();
		// A connected network of any other type, such as mobile data, gives false here but true
		// from isAvailable.
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
