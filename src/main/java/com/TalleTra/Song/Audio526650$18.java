package com.TalleTra.Song;

final class Audio526650$18
  implements Runnable
{
  final Audio526650 activity;
  final AudioItem item;

  Audio526650$18(Audio526650 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are always emptied.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio526650.clearTrackInfoTask(this.activity);
    Audio526650.resetTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio526650.refreshTrackInfo(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
