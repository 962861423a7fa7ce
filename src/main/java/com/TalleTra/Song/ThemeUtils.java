/*
 * Reads colours and resource ids from a context's theme, resolving colour references to the colour
 * they name, and wraps a context with another theme.
 */
package com.TalleTra.Song;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and themes resolved from theme attributes. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names; 0 when it is not set. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed here, so a reference leaves its resource id in data; any
		// other kind of value gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of an attribute of the context's theme; 0 when it is not set. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// Following references leaves the colour resource's id in resourceId, whose colour is then
		// loaded; a literal colour has resourceId 0 and is read from data.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/** The primary text colour of a theme, the colour of active controls. */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour of an inactive indicator: the base colour at half its opacity. */
	public static int getIndicatorColor(Context context, int base) {
		// Only alpha changes, rounded down: 0xFF336699 becomes 0x7F336699.
		return Color.argb(Color.alpha(base) / 2, Color.red(base), Color.green(base), Color.blue(base));
	}
}
