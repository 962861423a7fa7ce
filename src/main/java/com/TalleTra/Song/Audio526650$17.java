package com.TalleTra.Song;

final class Audio526650$17
  implements TrackInfoListener
{
  final Audio526650 activity;
  final AudioItem item;

  Audio526650$17(Audio526650 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3 before filling the fields. A null result still shows dialog 2, with empty
   * artist, album and year.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio526650.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared here, whatever the lookup returned.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio526650.refreshTrackInfo(this.activity);
    this.activity.trackInfoShowing = true;
    Audio526650.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
