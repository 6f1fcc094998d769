package com.mivorio.dev455392.app969479;

import android.os.AsyncTask;

/**
 * A background load of a track's details for the track info dialog.
 */
abstract class InfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
