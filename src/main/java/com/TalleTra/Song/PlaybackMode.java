package com.TalleTra.Song;

/** How tracks at a URL are played. */
public enum PlaybackMode { STREAM }
