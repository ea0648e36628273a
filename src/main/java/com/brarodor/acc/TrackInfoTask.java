package com.brarodor.acc;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details for the track-info dialog. The screens keep the
 * running one in a field so that cancelling the progress dialog can stop it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
