package com.TalleTra.Song;

final class TrackInfoListenerImpl implements TrackInfoListener {

	private final Audio526658 owner;
	private final AudioItem item;

	TrackInfoListenerImpl(Audio526658 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags result) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.shoutcastInfo = "";
		owner.descriptionInfo = item.description;
		owner.displayProgressDlgTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
