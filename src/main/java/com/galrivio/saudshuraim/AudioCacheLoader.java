/*
 * Handles one request at a time on the IntentService worker thread. It reads the named file
 * through load and hands the map to AudioCacheService unless the service is going away. Every
 * request ends with one local broadcast whose action suffix tells the outcome.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app's files folder, registers the loaded map with
 * AudioCacheService.registerCache and answers AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was being destroyed) or ERROR, each with FILENAME and MERGE_AND_DELETE
 * as it was asked.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		InputStream in = new FileInputStream(context.getFileStreamPath(filename));

		try
		{
			return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
		}
		finally
		{
			// Closed in finally, so a failed read does not leave the file open.
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", false);
		String result;

		try
		{
			File file = getFileStreamPath(filename);

			// A missing file is reported without trying to open it.
			if(!file.exists())
			{
				result = "FILE_NOT_FOUND";
			}
			else
			{
				AudioCacheMap cacheMap = load(this, filename);

				// Checked after the read, which can be slow, so a map loaded while the service was
				// being destroyed is not registered.
				if(destroyed)
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.registerCache(filename, cacheMap);
					result = "LOADED";
				}
			}
		}
		catch(IOException | RuntimeException e)
		{
			// Any read or parse failure registers nothing.
			result = "ERROR";
		}
		// Example: a result of LOADED gives the action
		// com.galrivio.saudshuraim.AudioCacheLoader.broadcast.LOADED.
		Intent resultIntent = new Intent("com.galrivio.saudshuraim.AudioCacheLoader.broadcast." + result);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
		// Both request extras are sent back so the receiver can match the answer to its request.
		resultIntent.putExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
