/*
 * Deletes the given paths on a worker thread, then hands one overall result to the listener on the
 * main thread.
 */
package com.mivorio.dev455392.app969479;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread. A missing file counts as
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onComplete(boolean succeeded);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, and only a failed delete of an existing file clears it; later paths are
		// still tried, and no paths at all give true.
		boolean succeeded = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) succeeded = false;
		}
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) listener.onComplete(result);
	}
}
