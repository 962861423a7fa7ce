package com.TalleTra.Song;

import android.widget.Toast;

final class ShowUnavailableRunnable implements Runnable {

	private final Audio526658 owner;
	
	ShowUnavailableRunnable(Audio526658 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
