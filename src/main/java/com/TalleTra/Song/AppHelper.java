/*
 * Gives the app's label resource id and its name, read from that resource when the id is positive
 * and otherwise loaded through the PackageManager.
 */
package com.TalleTra.Song;

import android.content.Context;

/** The app's own identity. */
public final class AppHelper {
	private AppHelper() {
	}

	/** The resource id of the app's label, or 0 when the label is not a resource. */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appId) {
		return appId > 0 ? context.getString(appId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
