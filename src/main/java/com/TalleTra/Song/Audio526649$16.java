package com.TalleTra.Song;

/**
 * Passes track metadata on to the activity. Only error codes -3 and -1 record the failing URL.
 */
final class Audio526649$16
  implements HtmlMetadataTask.PlaylistCallback
{
  final Audio526649 activity;
  final AudioItem item;

  Audio526649$16(Audio526649 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo2 trackInfo)
  {
    Audio526649.showTrackInfo(this.activity, this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Codes -3 and -1 fall through to store the URL. Any other code returns with nothing changed.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadUrl = url;
  }
}
