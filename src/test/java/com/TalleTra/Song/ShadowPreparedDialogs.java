package com.TalleTra.Song;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as Android runs them: showDialog prepares a dialog each time it shows it, where
 * Robolectric's own shadow prepares it only when it creates it.
 */
@Implements(Activity.class)
public class ShadowPreparedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog existing = getDialogById(id);
		if (existing != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, existing));
		}
		return super.showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}
}
