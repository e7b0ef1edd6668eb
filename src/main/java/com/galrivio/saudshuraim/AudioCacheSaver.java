/*
 * onStartCommand moves the service to the foreground before IntentService queues the intent.
 * onHandleIntent then runs on the worker thread: it finds the live map through
 * AudioCacheService.getCache, writes it with save and broadcasts the result locally. save is
 * static so AudioCacheUpdater can write the same way. destroyed is set in onDestroy and read on
 * the worker thread, hence volatile.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder and answers AudioCacheSaver.broadcast.SAVED, CANCELLED (the service was being destroyed)
 * or ERROR, with FILENAME. It is started as a foreground service and shows a notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean destroyed;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException
	{
		// MODE_PRIVATE truncates the file, so each save replaces the previous content. The stream
		// is closed even when write throws.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

		try
		{
			cacheMap.write(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * The notification the saver and the updater show as foreground services, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification savingNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on every start, before super queues the intent, so the foreground notification is
		// up before any work begins.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String result;

		if(cacheMap == null)
		{
			// A file name with no registered map is reported as ERROR rather than saving an empty
			// map.
			result = "ERROR";
		}
		else if(destroyed)
		{
			result = "CANCELLED";
		}
		else
		{
			try
			{
				save(this, filename, cacheMap);
				result = "SAVED";
			}
			catch(IOException | RuntimeException e)
			{
				result = "ERROR";
			}
		}
		Intent resultIntent = new Intent("com.galrivio.saudshuraim.AudioCacheSaver.broadcast." + result);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
