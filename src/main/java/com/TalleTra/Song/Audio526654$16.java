package com.TalleTra.Song;

final class Audio526654$16 implements MetadataLoader.PlaylistCallback {
    final com.TalleTra.Song.Audio526654 audio;

    final AudioItem item;

    Audio526654$16(com.TalleTra.Song.Audio526654 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLiveInfo(LiveInfo li) {
        audio.showTrackInfo(item, li);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 record the message as the bad URL; any other code is ignored.
        if (code == -3 || code == -1) {
            audio.lastBadUrl = msg;
        }
    }
}
