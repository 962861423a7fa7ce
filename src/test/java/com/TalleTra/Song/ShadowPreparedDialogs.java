/*
 * A Robolectric shadow that routes showDialog, dismissDialog and removeDialog to Activity's own
 * implementation instead of ShadowActivity's. Each override goes through reflector on
 * ManagedDialogs, whose @Direct methods call the real Activity code and skip this shadow, so the
 * calls do not loop back here.
 */
package com.TalleTra.Song;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: showDialog prepares a dialog each time it shows it, and a
 * recreated activity restores the dialogs that showed, where Robolectric's own shadow keeps them
 * apart from the activity.
 */
@Implements(Activity.class)
public class ShadowPreparedDialogs extends ShadowActivity {
	/**
	 * The activity being shadowed, which is the object the real dialog methods run on.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(ManagedDialogs.class, activity).showDialog(id);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
