package com.TalleTra.Song;

import android.os.AsyncTask;

/** The common type of the background tasks that read a track's info; a screen keeps and cancels it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
