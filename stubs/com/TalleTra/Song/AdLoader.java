/*
 * STAND-IN: the ad network, which is not rebuilt. It fills the screen's ad container with a plain
 * placeholder and loads nothing.
 */
package com.TalleTra.Song;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdLoader {
	private AdLoader() {
	}

	public static void loadInto(Activity activity, LinearLayout container) {
		if (container == null || container.getChildCount() > 0) return;
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setBackgroundColor(Color.LTGRAY);
		placeholder.setPadding(0, 16, 0, 16);
		container.addView(placeholder);
	}

	public static void reload() {
	}
}
