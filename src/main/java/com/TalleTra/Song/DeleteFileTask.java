/*
 * Deletes the file named by the first path on a background thread and passes the outcome to an
 * optional listener on the main thread.
 */
package com.TalleTra.Song;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onDeleted(boolean success);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing counts as deleted: delete() fails but exists() is false.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) listener.onDeleted(success);
	}
}
