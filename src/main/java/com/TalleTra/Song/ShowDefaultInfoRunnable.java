package com.TalleTra.Song;

final class ShowDefaultInfoRunnable implements Runnable {

	private final Audio526658 owner;
	private final AudioItem item;

	ShowDefaultInfoRunnable(Audio526658 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show the track info without tags.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.shoutcastInfo = "";
		owner.descriptionInfo = item.description;
		owner.displayProgressDlgTrackInfo();
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
