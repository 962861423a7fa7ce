package com.TalleTra.Song;

final class PlaylistCallbackImpl implements PlaylistFetcher.PlaylistCallback {

	private final Audio526658 owner;
	private final AudioItem item;

	PlaylistCallbackImpl(Audio526658 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int status) {
		// Only statuses -1 and -3 record the error text in lastBadUrl; all other statuses are
		// ignored.
		switch(status) {
		case -1:
		case -3:
			this.owner.lastBadUrl = error;
			break;
		}
	}
}
