package com.telsafen.babbalrai;

import android.os.AsyncTask;

/**
 * Base of the tasks that gather what the track info dialog shows, so the activity can hold and
 * cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
