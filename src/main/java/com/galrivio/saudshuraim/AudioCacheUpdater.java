/*
 * onStartCommand goes to the foreground, then IntentService runs onHandleIntent on its worker
 * thread. That method prefers the map registered with AudioCacheService. Failing that, it loads
 * the file with AudioCacheLoader, or makes a map of the default size. It applies the path, the
 * flag and the state, then writes the map with AudioCacheSaver.save and broadcasts the result.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if it has one, or else
 * in the file's own map, and saves that map to the file. It answers AudioCacheUpdater.broadcast.SAVED
 * with KEY, PATH and the AUTOPLAY and AUTOPLAY_INTENT it was handed, for AudioCacheService to fire,
 * or CANCELLED (the service was being destroyed) or ERROR, with KEY. It is started as a foreground
 * service and shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean destroyed;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(!"com.galrivio.saudshuraim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			// Any other action is ignored, and no broadcast goes out.
			return;
		}
		String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.KEY");
		String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.PATH");
		String result;

		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

			if(cacheMap == null)
			{
				cacheMap = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) :
						new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// Order matters: the recorded path, temp or final, has to be in place for setItemFlag
			// to strip TEMP_SUFFIX from it. With a null path, setItemFlag derives it from the key
			// instead. setItemState then reports DOWNLOADED.
			cacheMap.setItemPath(key, path);
			cacheMap.setItemFlag(key, true);
			cacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);
			// The check comes after the map was changed, so a registered map keeps the change even
			// when the result is CANCELLED.
			if(destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheSaver.save(this, filename, cacheMap);
				result = "SAVED";
			}
		}
		catch(IOException | RuntimeException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast." + result);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.galrivio.saudshuraim.extra.KEY", key);
		if("SAVED".equals(result))
		{
			// Only SAVED carries PATH and the autoplay extras. A missing AUTOPLAY reads as false,
			// and a missing AUTOPLAY_INTENT is passed on as null.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT");

			resultIntent.putExtra("com.galrivio.saudshuraim.extra.PATH", path);
			resultIntent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", intent.getBooleanExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false));
			resultIntent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
