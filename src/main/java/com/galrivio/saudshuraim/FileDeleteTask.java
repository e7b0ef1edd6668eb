/*
 * Runs the deletions on a background thread and reports one combined result through the optional
 * callback.
 */
package com.galrivio.saudshuraim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. The callback is told on the main
 * thread whether all of them are gone; a path with no file counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface ResultCallback
	{
		void onResult(boolean success);
	}

	private final ResultCallback callback;

	public FileDeleteTask(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for(String path : paths)
		{
			File file = new File(path);

			// A failed delete makes the result false, but the loop still tries the remaining
			// paths, so one stuck file does not leave the others behind.
			if(file.exists() && !file.delete())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if(callback != null)
		{
			callback.onResult(success);
		}
	}
}
