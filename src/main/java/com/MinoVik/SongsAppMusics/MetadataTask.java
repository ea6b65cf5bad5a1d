package com.MinoVik.SongsAppMusics;

import android.os.AsyncTask;

/**
 * The base of the background loads behind the track-info dialog. The screen keeps the running
 * one so that cancelling the progress dialog, or leaving the screen, can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
