/*
 * Keeps one in-memory map of audio items as the current cache, named by a cache filename, and
 * drives helper services that load and save these maps, download files, and update cache files
 * that are not current. Work is started through Intents or the bound methods. Results come back as
 * local broadcasts, which the four inner receivers turn into state changes and into the service's
 * own AudioCache broadcasts. A load requested through startLoader while a save runs waits in
 * pendingFilename until the saver reports back. Each started download raises foregroundCount, and
 * once it falls back to zero the current cache is saved if changed and the foreground notification
 * is removed.
 */
package com.galrivio.saudshuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheStatusSource lookups by delegating to currentCache. While no map is set it
 * returns neutral values instead: -1, NONE, an empty string, false or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheStatusSource
{
	/**
	 * Handles AudioCacheLoader results. A load started by startMergeAndDelete carries
	 * MERGE_AND_DELETE and is folded into the current cache. Any other load is applied only if it
	 * is for currentFilename, so a result for a file the service has since switched away from is
	 * dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

				if(filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", false);

					// A merge result never touches loadingFilename, because startMergeAndDelete
					// starts the loader without setting it.
					if(mergeAndDelete)
					{
						boolean success = AudioCacheService.this.mergeAndDelete(filename);

						if(success)
						{
							AudioCacheService.this.lastChange = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else
					{
						// With deletePrevious, switchCache merges whatever currentCache holds into
						// the map registered for this filename, so items changed while the load
						// ran are kept. If that registered map already is currentCache, nothing is
						// merged.
						if(filename.equals(AudioCacheService.this.currentFilename))
						{
							AudioCacheService.this.switchCache(filename, true);

							// The pending name is cleared when it names this file, so the saver
							// receiver does not start a second load of it.
							if(filename.equals(AudioCacheService.this.pendingFilename)) AudioCacheService.this.pendingFilename = "";
							AudioCacheService.this.lastChange = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

				// Only the load this service is tracking is reported; cancellations of merge loads
				// or stale loads are ignored.
				if(filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", false);

				// A merge source that no longer exists is marked not found, so startMergeAndDelete
				// skips it from now on. No error is broadcast for it.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", false);

				// Errors during a merge load are dropped silently and the file is not marked, so a
				// later startMergeAndDelete may try it again.
				if(!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results. Each outcome for the tracked file clears savingFilename and
	 * then starts any load that startLoader deferred while the save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

				if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Recording the save time makes hasUnsavedChanges false until the next status
					// change moves lastChange past it.
					AudioCacheService.this.lastSave = System.currentTimeMillis();
					Intent savedIntent = new Intent();

					savedIntent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
					// savingFilename must be cleared before startLoader runs. startLoader defers
					// whenever a save is tracked, so with the name still set it would only store
					// the pending name again, which the next line wipes, and the load would be
					// lost.
					AudioCacheService.this.savingFilename = "";
					if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

				if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// A cancelled or failed save leaves lastSave unchanged, so the same changes
					// still count as unsaved for the next saveIfChanged.
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

				if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
	 * current one. Each outcome for a key this service counts as pending gives back that key's
	 * share of foregroundCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.KEY");

				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);

					// If the autoplay PendingIntent has already been cancelled, the exception is
					// swallowed and nothing plays.
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}
					// The key leaves pendingDownloads only after this check, and the set is
					// dropped once empty because isPendingDownload treats null as no downloads. A
					// key that is not pending is still announced but leaves foregroundCount alone.
					if(AudioCacheService.this.isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						--AudioCacheService.this.foregroundCount;
						// The count is clamped at zero so an extra result cannot drive it
						// negative. At zero, the current cache is saved if it changed and
						// stopForeground(true) removes the notification as well.
						if(AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.KEY");

				if(key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--AudioCacheService.this.foregroundCount;
					if(AudioCacheService.this.foregroundCount <= 0)
					{
						AudioCacheService.this.foregroundCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.KEY");

				if(key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					--AudioCacheService.this.foregroundCount;
					if(AudioCacheService.this.foregroundCount <= 0)
					{
						AudioCacheService.this.foregroundCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. An event is applied to currentCache when its
	 * AUDIO_CACHE_FILENAME names the current file or when the current map already has the key.
	 * Otherwise only a finished download is acted on, by passing it to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrent;
			String intentFilename = intent.getStringExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME");

			// A broadcast without the filename extra is never treated as current.
			if(intentFilename != null && intentFilename.equals(AudioCacheService.this.currentFilename))
			{
				isCurrent = true;
			}
			else
			{
				isCurrent = false;
			}
			if("com.galrivio.saudshuraim.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

				// Adding the key here as well as in download() does no harm because
				// pendingDownloads is a set; a key first seen here becomes pending too.
				if(key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasItem(key)))
				{
					String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH");

					AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheState.DOWNLOADING);
					AudioCacheService.this.addPendingDownload(key);
					Intent downloadingIntent = new Intent();

					downloadingIntent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", path);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if("com.galrivio.saudshuraim.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(isCurrent || AudioCacheService.this.currentCache.hasItem(key))
					{
						String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH");

						AudioCacheService.this.currentCache.setItemFlag(key, true);
						AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);

						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT");

							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}
						// decrement must be read before the key is removed below; afterwards
						// isPendingDownload would be false and only current downloads would
						// release their count. Example: a download started while cache B was
						// current finishes after a switch to A, and A also holds the key. It is
						// not current but still pending, so it releases its share.
						boolean decrement = isCurrent || AudioCacheService.this.isPendingDownload(key);

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						if(decrement)
						{
							--AudioCacheService.this.foregroundCount;
							if(AudioCacheService.this.foregroundCount <= 0)
							{
								AudioCacheService.this.foregroundCount = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is forwarded even when the current map
					// also knows the key, so that file gets updated too. If the key is still
					// pending at this point, the updater's SAVED, CANCELLED or ERROR broadcast
					// later releases its share of foregroundCount.
					if(!isCurrent)
					{
						String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH");

						//	the download belongs to another cache file, so let the updater record it there
						if(intentFilename != null && intentFilename.length() > 0 &&
								path != null && path.length() > 0)
						{
							Intent updateIntent = new Intent("com.galrivio.saudshuraim.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							// All downloader extras, including the autoplay ones, are passed on;
							// the explicit extras put after them override any keys of the same
							// name.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME", intentFilename);
							updateIntent.putExtra("com.galrivio.saudshuraim.extra.KEY", key);
							updateIntent.putExtra("com.galrivio.saudshuraim.extra.PATH", path);
							// ContextCompat calls startForegroundService from Android O on and
							// plain startService before it.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.galrivio.saudshuraim.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

				if(key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasItem(key)))
				{
					long currentBytes = intent.getLongExtra("com.galrivio.saudshuraim.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.galrivio.saudshuraim.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH");
					// Only the last path element is shown. Example: "/data/cache/ep12.mp3" gives
					// "ep12.mp3". A path with no '/' is searched for '\\', a bare "ep12.mp3" is
					// shown whole, and a missing path shows nothing.
					String filenameOnly = "";

					if(path != null)
					{
						final char separator = '/';
						int filenameStart = path.lastIndexOf(separator);

						if(filenameStart < 0) filenameStart = path.lastIndexOf('\\');
						if(filenameStart >= 0)
						{
							filenameOnly = path.substring(filenameStart + 1);
						}
						else
						{
							filenameOnly = path;
						}
					}
					// The shared builder keeps the text and progress set here until the next
					// update. Posting under the foreground notification's id replaces that
					// notification rather than adding a second one.
					Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(filenameOnly)
							.setProgress((int) totalBytes, (int) currentBytes, false)
							.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.galrivio.saudshuraim.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

				// No AudioCache broadcast is sent for a cancel; only the item state and the
				// foreground count change.
				if(key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasItem(key)))
				{
					AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheState.CANCELLED);
					if(isCurrent || AudioCacheService.this.isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--AudioCacheService.this.foregroundCount;
						if(AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.galrivio.saudshuraim.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

				if(key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasItem(key)))
				{
					AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE");

					// A message from the downloader is passed on together with the key; without
					// one, the generic error with an empty FILE is sent.
					if(message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();

						errorIntent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.galrivio.saudshuraim.extra.FILE", key);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
					if(isCurrent || AudioCacheService.this.isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--AudioCacheService.this.foregroundCount;
						if(AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Both callbacks are built before any map exists, and the first map receives the delete
	 * callback at once. The status callback is attached to it only in onCreate.
	 */
	public AudioCacheService()
	{
		deleteCallback = new AudioCacheMap.DeleteCallback()
		{
			@Override
			public final void onDeleteResult(String key, String path, boolean success)
			{
				// Delete results from a map become either a DELETED broadcast or an ERROR
				// broadcast whose message names the path.
				if(success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		statusCallback = new AudioCacheStatusSource.StatusListener()
		{
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState state)
			{
				// Every status change marks the cache as changed, which is what lets saveIfChanged
				// and SAVE_CACHE with ONLY_IF_CHANGED write it. The change is then broadcast under
				// the state's enum name and passed to statusListener when one is set.
				lastChange = System.currentTimeMillis();
				Intent intent = new Intent();

				intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galrivio.saudshuraim.extra.STATUS", state.name());
				intent.putExtra("com.galrivio.saudshuraim.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);
				if(statusListener != null)
				{
					statusListener.onStatusChanged(key, state);
				}
			}
		};
	}

	/**
	 * Every AudioCacheMap built by this service gets this same value.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Called once per download() that starts the downloader. Each call adds one to
	 * foregroundCount.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a service instance at hand, the save starts directly. Otherwise the service is started
	 * with SAVE_CACHE, ONLY_IF_CHANGED and no FILENAME, so onStartCommand saves under
	 * currentFilename only when there are unsaved changes.
	 */
	static void requestSave(Context context, AudioCacheService localService)
	{
		if(localService != null)
		{
			localService.saveIfChanged();
		}
		else
		{
			Intent startIntent = new Intent("com.galrivio.saudshuraim.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);

			startIntent.putExtra("com.galrivio.saudshuraim.extra.ONLY_IF_CHANGED", true);
			context.startService(startIntent);
		}
	}

	/**
	 * A null or empty filename is ignored, and a null map removes the entry, which also keeps
	 * nulls out of the ConcurrentHashMap, since it rejects them. The table is created on first use
	 * and is static, so every instance and every getCache caller see the same maps.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0)
		{
			if(caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(caches != null)
			{
				if(cacheMap != null)
				{
					caches.put(filename, cacheMap);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Stores a flag named "notfound_" plus the filename in the "AudioCacheService" preferences,
	 * and apply writes it in the background. Nothing here clears the flag, so once it is set,
	 * startMergeAndDelete always skips that filename.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			String shared_prefs_name = "AudioCacheService";

			SharedPreferences settings = context.getSharedPreferences(shared_prefs_name, Context.MODE_PRIVATE);

			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if(editor != null)
				{
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A second request for the file already being saved is dropped, not queued. The map is
	 * registered under filename before the saver starts. Setting savingFilename makes startLoader
	 * defer any load until the saver receiver clears it.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent i = new Intent(this, AudioCacheSaver.class);

			registerCache(filename, cacheMap);
			i.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * If no map is registered for filename, a new one is installed and the loader started, and
	 * its LOADED broadcast comes back here with the loaded map. With deletePrevious the outgoing
	 * map is merged into the new or registered map.
	 */
	private void switchCache(String filename, boolean deletePrevious)
	{
		AudioCacheMap cacheMap = getCache(filename);

		if(cacheMap == null)
		{
			AudioCacheMap previous = currentCache;

			// The new map receives deleteCallback through its constructor and the status callback
			// here.
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			currentCache.statusListener = statusCallback;
			if(deletePrevious && previous != null)
			{
				currentCache.mergeFrom(previous);
			}
			registerCache(filename, currentCache);
			startLoader(filename);
		}
		else
		{
			// A registered map may have been built without this service's callbacks, so both are
			// attached before it becomes current.
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusCallback;
			if(deletePrevious && currentCache != null && cacheMap != currentCache)
			{
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}
		// The receivers compare incoming filenames with currentFilename, so from here on results
		// for this filename are applied and results for the old file are not.
		currentFilename = filename;
	}

	/**
	 * Reads the flag that markNotFound writes. Missing preferences or an empty name count as not
	 * marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean notFound = false;

		if(filename != null && filename.length() > 0)
		{
			String shared_prefs_name = "AudioCacheService";
			SharedPreferences settings = context.getSharedPreferences(shared_prefs_name, Context.MODE_PRIVATE);

			if(settings != null)
			{
				notFound = settings.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Returns null when the name is empty, when no table exists yet, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cacheMap = null;

		if(filename != null && filename.length() > 0 && caches != null)
		{
			cacheMap = caches.get(filename);
		}
		return cacheMap;
	}

	/**
	 * Folds the loaded map of another cache file into the current one. Example: with "a" current
	 * and "b" loaded, b's map takes in a's items, becomes currentCache and is registered under
	 * "a". Then b's file is deleted, marked not found and unregistered. For the current file, or a
	 * file with no registered map, it returns false and changes nothing.
	 */
	private boolean mergeAndDelete(String filename)
	{
		boolean success = false;

		if(filename != null && filename.length() > 0 &&
				!filename.equals(currentFilename))
		{
			AudioCacheMap cacheMap = getCache(filename);

			if(cacheMap != null)
			{
				cacheMap.deleteCallback = deleteCallback;
				cacheMap.statusListener = statusCallback;
				if(cacheMap != currentCache && currentCache != null)
				{
					cacheMap.mergeFrom(currentCache);
				}
				currentCache = cacheMap;
				registerCache(currentFilename, currentCache);
				// getFileStreamPath resolves the name inside the app's private files directory,
				// which is where the merged file is looked for.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();

				if(file.exists())
				{
					new FileDeleteTask(new FileDeleteTask.ResultCallback()
					{
						@Override
						public final void onResult(boolean success)
						{
							//	the result of deleting the merged file is ignored
						}
					}).execute(path);
				}
				// The mark stops startMergeAndDelete from loading this file again, even if the
				// background delete fails.
				markNotFound(this, filename);
				if(caches != null)
				{
					caches.remove(filename);
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Saves the current map under currentFilename only when lastChange is later than lastSave.
	 * Both start at zero, so a service that has seen no change saves nothing.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", fromUri);
		intent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts saving the outgoing map under its own name. loadCache calls this before switching, so
	 * the new file's load waits for this save.
	 */
	private void saveCurrent()
	{
		registerCache(currentFilename, currentCache);
		saveFile(currentFilename);
	}

	/**
	 * lastChange moves on status changes, applied loads and merges; lastSave moves only when the
	 * saver reports SAVED for the tracked file.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChange > lastSave;
	}

	/**
	 * Built once and reused, so any text and progress set on it persist into later notifications;
	 * callers set the content text every time. The "audio_cache" channel it names is created in
	 * onCreate on Android O and later.
	 */
	private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(android.app.Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Whatever filename is given, the map that gets saved is currentCache.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, currentCache);
	}

	/**
	 * The set is created on first use and set back to null by the receivers once it empties.
	 */
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public final int getProgress(String key)
	{
		return currentCache != null ? currentCache.getProgress(key) : -1;
	}
	public final void setProgress(String key, int progress)
	{
		if(currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}
	public final void setItemPriority(String key, int priority, CacheItem.CacheState state)
	{
		if(currentCache != null)
		{
			currentCache.setItemPriority(key, priority, state);
		}
	}
	public final void setItemState(String key, CacheItem.CacheState state)
	{
		if(currentCache != null)
		{
			currentCache.setItemState(key, state);
		}
	}
	/**
	 * The saved playback position and the state together, as the episode screen stores a finished
	 * download.
	 */
	public final void setStateAndPosition(String key, int position, CacheItem.CacheState state)
	{
		if(currentCache != null)
		{
			currentCache.setProgress(key, position);
			currentCache.setItemState(key, state);
		}
	}

	//	downloads
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", key);
		intent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final boolean download(String key, boolean autoplay)
	{
		return download(key, false, autoplay, null);
	}

	/**
	 * Returns true when the key is already pending, when its file is already on disk, or when a
	 * download was started. Returns false for an empty key, when there is no current map, or when
	 * DownloadPolicy refuses. An item marked downloaded whose file has gone missing is downloaded
	 * again.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean running = isPendingDownload(key);

		if(!running)
		{
			if(currentCache != null && key != null && key.length() > 0)
			{
				int shouldDownload = 0;

				if(overwrite)
				{
					++shouldDownload;
				}
				else if(currentCache.isDownloaded(key))
				{
					File file = new File(currentCache.getFilePath(key));

					if(!file.exists())
					{
						++shouldDownload;
					}
					else
					{
						// Instead of downloading, the item is set READY and ALREADY_IN_CACHE is
						// sent, and the call still returns true.
						currentCache.setItemState(key, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(key, currentCache.getFilePath(key));
						running = true;
					}
				}
				else
				{
					++shouldDownload;
				}
				if(shouldDownload > 0)
				{
					if(DownloadPolicy.isAllowed())
					{
						// The cache directory is created before the downloader writes into it. The
						// item's path is set to the temporary path before TO_PATH is read through
						// getFilePath.
						currentCache.setItemState(key, CacheItem.CacheState.QUEUED);
						new File(currentCache.getCacheDirectory()).mkdirs();
						String path = currentCache.getTempPath(key);

						currentCache.setItemPath(key, path);
						Intent intent = new Intent(this, FileDownloader.class);

						intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", key);
						intent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", currentCache.getFilePath(key));
						intent.putExtra("com.galrivio.saudshuraim.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", autoplay);
						// The cache filename travels with the download, so the receivers can tell
						// whether a result still belongs to the current cache after a switch.
						intent.putExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.galrivio.saudshuraim.extra.TIMESTAMP", System.currentTimeMillis());
						if(autoplayIntent != null)
						{
							intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.galrivio.saudshuraim.extra.OVERWRITE", false);
						ArrayList<String> mimeTypes = new ArrayList<String>();

						mimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.galrivio.saudshuraim.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						// The text is reset because the shared builder keeps the last file name
						// shown by progress updates. The count added here is released by the
						// matching DOWNLOADED, CANCELLED or ERROR handling in the downloader or
						// updater receiver.
						showForegroundNotification(getNotificationBuilder()
							.setContentText("")
							.build());
						startService(intent);
						// Marking the key as pending makes a repeated download() return true
						// without starting a second downloader, and lets the receivers release the
						// foreground count for it.
						addPendingDownload(key);
						running = true;
					}
				}
			}
		}
		return running;
	}

	@Override
	public final CacheItem.CacheState getItemState(String key)
	{
		return currentCache != null ? currentCache.getItemState(key) : CacheItem.CacheState.NONE;
	}
	public final String getCacheDirectory()
	{
		return currentCache != null ? currentCache.getCacheDirectory() : "";
	}
	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", key);
		intent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	public final void setItemFlag(String key, boolean flag)
	{
		if(currentCache != null)
		{
			currentCache.setItemFlag(key, flag);
		}
	}

	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips an empty name and the file already loading. While a save is tracked, the request is
	 * parked in pendingFilename, which holds only one name, so a later deferred load replaces an
	 * earlier one. The saver receiver starts the parked load once the save ends.
	 */
	final void startLoader(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			if(savingFilename != null && savingFilename.length() > 0)
			{
				pendingFilename = filename;
				return;
			}
			Intent i = new Intent(this, AudioCacheLoader.class);

			i.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(i);
			if(filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.galrivio.saudshuraim.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader for another cache file with MERGE_AND_DELETE, without setting
	 * loadingFilename and without waiting for a running save; the loader receiver then calls
	 * mergeAndDelete. A filename already marked not found is not loaded again.
	 */
	public final void startMergeAndDelete(String filename)
	{
		if(filename.length() > 0 &&
				!isMarkedNotFound(this, filename) &&
				!filename.equals(currentFilename)) //	can't delete the active cache
		{
			Intent i = new Intent(this, AudioCacheLoader.class);

			i.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
			i.putExtra("com.galrivio.saudshuraim.extra.MERGE_AND_DELETE", true);
			startService(i);
		}
	}

	/**
	 * The current file returns at once. With a named current file, that file is saved first and
	 * the new one switched to without merging, so its load waits behind the save. With no current
	 * name, the items gathered in the unnamed map are merged into the new file's map. Example:
	 * current "" then loadCache("a") merges; current "a" then loadCache("b") saves a and switches
	 * unmerged.
	 */
	public final void loadCache(String filename)
	{
		if(filename.length() > 0)
		{
			if(currentCache != null)
			{
				if(filename.equals(currentFilename))
				{
					return;
				}
				if(currentFilename != null && currentFilename.length() > 0)
				{
					saveCurrent();
				}
				else
				{
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	final boolean isPendingDownload(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast then
	 * updates the state and the foreground count.
	 */
	public final void cancelDownload(String key)
	{
		if(currentCache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState state = currentCache.getItemState(key);

			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.galrivio.saudshuraim.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", key);
				intent.putExtra("com.galrivio.saudshuraim.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * A non-downloaded item returns false, and deleting also needs DownloadPolicy to allow it.
	 * success is set before the path is checked, so a downloaded item returns true before any
	 * background delete finishes, and even with an empty path. The outcome arrives later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCache(final String key)
	{
		boolean success = false;

		if(currentCache != null && key != null && key.length() > 0 &&
				DownloadPolicy.isAllowed())
		{
			if(currentCache.isDownloaded(key))
			{
				success = true;
				final String path = currentCache.getFilePath(key);

				if(path != null && path.length() > 0)
				{
					File file = new File(path);

					if(file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.ResultCallback()
						{
							@Override
							public final void onResult(boolean success)
							{
								// The item is reset only once the file is really gone; if the
								// delete fails, the item keeps its state.
								if(success)
								{
									currentCache.setItemFlag(key, false);
									currentCache.setItemState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else
					{
						// A file that is already gone only resets the item, and no DELETED
						// broadcast is sent.
						currentCache.setItemFlag(key, false);
						currentCache.setItemState(key, CacheItem.CacheState.READY);
					}
				}
			}
		}
		return success;
	}

	public final CacheItem getItem(String key)
	{
		return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
	}
	public final boolean hasItem(String key)
	{
		return currentCache != null ? currentCache.hasItem(key) : false;
	}
	public final boolean isDownloaded(String key)
	{
		return currentCache != null ? currentCache.isDownloaded(key) : false;
	}
	public final String getFilePath(String key)
	{
		return currentCache != null ? currentCache.getFilePath(key) : "";
	}
	/**
	 * The file a stored cache path names on this device: an absolute path as it is, a bare name
	 * inside the cache directory.
	 */
	public final String getLocalPath(String path)
	{
		return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getAbsolutePath();
	}
	public final String getDisplayName(String key)
	{
		return currentCache != null ? currentCache.getDisplayName(key) : "";
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.galrivio.saudshuraim.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder wrapping this instance and call its public methods directly.
		return new LocalServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// DownloadPolicy receives the application context here; download and deleteCache consult
		// it.
		DownloadPolicy.context = getApplicationContext();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared EMPTY instance is replaced by a fresh map, and the status
		// callback is attached in either case.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = statusCallback;
		// Each receiver is registered at most once per instance; onDestroy unregisters them and
		// sets them back to null.
		if(downloaderReceiver == null)
		{
			IntentFilter filterDownloaders = new IntentFilter("com.galrivio.saudshuraim.FileDownloader.broadcast.DOWNLOADED");

			filterDownloaders.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.DOWNLOADING");
			filterDownloaders.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.PROGRESS");
			filterDownloaders.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.CANCELLED");
			filterDownloaders.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.ERROR");
			filterDownloaders.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filterDownloaders);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter filterSavers = new IntentFilter("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.SAVED");

			filterSavers.addAction("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.CANCELLED");
			filterSavers.addAction("com.galrivio.saudshuraim.AudioCacheSaver.broadcast.ERROR");
			filterSavers.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filterSavers);
				// The saving and loading names start as null and become empty strings when their
				// receiver is registered.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filterLoaders = new IntentFilter("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.LOADED");

			filterLoaders.addAction("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filterLoaders.addAction("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.CANCELLED");
			filterLoaders.addAction("com.galrivio.saudshuraim.AudioCacheLoader.broadcast.ERROR");
			filterLoaders.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filterLoaders);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter filterUpdaters = new IntentFilter("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.SAVED");

			filterUpdaters.addAction("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.CANCELLED");
			filterUpdaters.addAction("com.galrivio.saudshuraim.AudioCacheUpdater.broadcast.ERROR");
			filterUpdaters.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filterUpdaters);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY is returned for every action, so the system does not recreate the
		// service after killing it unless new start requests are pending.
		String action = intent.getAction();

		if(action.equals("com.galrivio.saudshuraim.AudioCache.action.START"))
		{
			//	nothing to do, starting the service is enough
		}
		else if(action.equals("com.galrivio.saudshuraim.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

			// A missing or empty FILENAME falls back to the current file. If there is none either,
			// saveFile receives no usable name and startSaver does nothing.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.ONLY_IF_CHANGED", false);

			if(!onlyIfChanged || hasUnsavedChanges())
			{
				saveFile(filename);
			}
		}
		else if(action.equals("com.galrivio.saudshuraim.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");

			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// Unlike loadCache, this starts the loader without switching, so its LOADED result is
			// applied only if the name already equals currentFilename.
			startLoader(filename);
		}
		else if(action.equals("com.galrivio.saudshuraim.AudioCache.action.SET_ITEM"))
		{
			//	not handled
		}
		else if(action.equals("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD"))
		{
			String from = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT");

			// The result of download is not returned to whoever sent the intent; outcomes arrive
			// as broadcasts.
			download(from, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.galrivio.saudshuraim.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");

			deleteCache(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so the saver's SAVED broadcast for
		// that save does not reach this instance.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The callbacks are detached because the map can stay in the static table after this
		// service ends.
		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Cache filename to map, static so the maps outlive a single service instance.
	 */
	private static Map<String, AudioCacheMap> caches;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Keys of downloads counted toward foregroundCount; null whenever the set is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The map that every item call and downloader event works on; set to null in onDestroy.
	 */
	private AudioCacheMap currentCache;
	private AudioCacheMap.DeleteCallback deleteCallback;
	private AudioCacheStatusSource.StatusListener statusCallback;
	private AudioCacheStatusSource.StatusListener statusListener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Number of started downloads not yet finished, cancelled or failed; the receivers clamp it at
	 * zero.
	 */
	private int foregroundCount;
	/**
	 * Name of the current cache file; empty means the current map has no file yet.
	 */
	private String currentFilename = "";
	/**
	 * A load deferred by startLoader while a save runs; empty when there is none.
	 */
	private String pendingFilename = "";
	/**
	 * Set while a save runs, so a second save of the same file is dropped and loads are deferred.
	 */
	private String savingFilename;
	/**
	 * The file whose load results this service reports; merge loads never set it.
	 */
	private String loadingFilename;
	/**
	 * Times in milliseconds of the last change and the last confirmed save, which
	 * hasUnsavedChanges compares.
	 */
	private long lastChange;
	private long lastSave;
}
