/*
 * Robolectric tests for AudioCacheService's download, cancel, delete, save, load, merge and update
 * paths. setUp serves stubs/host on a free port, marks storage as mounted, makes AsyncTasks run
 * inline, records every local broadcast the service and FileDownloader send, and starts the
 * service to get the instance its binder holds. drain then acts as the system, handing each
 * started intent to its worker service and idling the main looper after each one, so results and
 * follow-up starts are seen in the order they were made. Static cache registrations are cleared
 * after each test because they outlive the service.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started and bound as the screens do it; the services it starts (downloader,
 * loader, saver, updater) are run in the order it started them, against the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix the app puts on its actions, its extras and its service class names.
	 */
	private static final String P = "com.galrivio.saudshuraim.";
	/**
	 * The service's main cache file, and a second file used by the load, merge and update tests.
	 */
	private static final String CACHE = "audio_cache.dat";
	private static final String OTHER = "Podcast23055_cache.dat";

	/**
	 * Every matching broadcast since setUp or the last clear, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private podcasthost.PodcastHost host;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * One FileDownloader instance is reused, so a cancel given to onStartCommand reaches the same
	 * object that later handles the download.
	 */
	private FileDownloader downloader;
	private String episode;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the host pick a free port, which is why episode URLs are built from
		// getBaseUrl.
		host = new podcasthost.PodcastHost(0, new File("stubs/host"));
		host.start();
		episode = host.getBaseUrl() + "/episode1.mp3";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();

		for(String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
				"AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"})
		{
			filter.addAction(P + action);
		}
		// An intent is delivered only if all its categories are in the filter, so adding the
		// default category also lets broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// start() also sets controller, which later tests use to send further commands and to
		// destroy the service.
		service = start();
	}

	@After
	public void tearDown()
	{
		host.stop();
		// A null registration drops the map kept statically for that file name, which would
		// otherwise carry into the next test.
		AudioCacheService.registerCache(CACHE, null);
		AudioCacheService.registerCache(OTHER, null);
	}

	private AudioCacheService start()
	{
		Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);

		// startId 1 stands for the screens' first start; later commands go through the same
		// controller.
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		// The instance is read through LocalServiceBinder's reference, the way a bound screen
		// reaches it.
		return (AudioCacheService) ((LocalServiceBinder) controller.get().onBind(intent)).serviceReference.get();
	}

	/**
	 * Runs the services started so far, and those they start, in order; returns their names.
	 */
	private List<String> drain()
	{
		List<String> ran = new ArrayList<String>();
		Intent next;

		// Idling first queues starts that earlier calls posted before the loop reads the queue.
		shadowOf(Looper.getMainLooper()).idle();
		while((next = shadowOf(app).getNextStartedService()) != null)
		{
			// For a class inside the package, the short name has the form ".X", so dropping the
			// dot gives the simple name.
			String name = next.getComponent().getShortClassName().substring(1);

			ran.add(name);
			// Each worker handles its intent synchronously; a name not listed here is recorded but
			// not run.
			if(name.equals("FileDownloader")) downloader().onHandleIntent(next);
			if(name.equals("AudioCacheLoader")) Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(next);
			if(name.equals("AudioCacheSaver")) Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(next);
			if(name.equals("AudioCacheUpdater")) Robolectric.setupService(AudioCacheUpdater.class).onHandleIntent(next);
			// Idling after each worker delivers its result to the service, which may then start
			// the next service.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}

	private FileDownloader downloader()
	{
		if(downloader == null) downloader = Robolectric.setupService(FileDownloader.class);
		return downloader;
	}

	private Intent broadcast(String action)
	{
		// Returns the first match, so a test sees the earliest broadcast with that action.
		for(Intent intent : broadcasts)
		{
			if(intent.getAction().equals(P + action)) return intent;
		}
		return null;
	}

	private void loadEmptyCache()
	{
		// No cache file exists yet, so this load gives an empty map; its broadcasts are cleared so
		// each test checks only its own.
		service.loadCache(CACHE);
		drain();
		broadcasts.clear();
	}

	private File downloadedFake(String key) throws IOException
	{
		File file = new File(service.getFilePath(key));

		file.getParentFile().mkdirs();
		// The three bytes only make the file exist; setItemFlag then marks the key as downloaded
		// without any fetch.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		service.setItemFlag(key, true);
		return file;
	}

	@Test
	public void downloadsIntoCacheWithProgress() throws IOException
	{
		loadEmptyCache();
		// The download is accepted and the key stays QUEUED until the downloader runs.
		assertTrue(service.download(episode, false));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItemState(episode));

		// The finished download causes exactly one save of the map, which runs after the
		// downloader.
		assertEquals(List.of("FileDownloader", "AudioCacheSaver"), drain());
		File file = new File(service.getFilePath(episode));
		byte[] served = Files.readAllBytes(new File("stubs/host/episode1.mp3").toPath());

		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		// No file with TEMP_SUFFIX is left next to the result.
		assertFalse(new File(file.getPath() + FileDownloader.TEMP_SUFFIX).exists());
		assertTrue(service.isDownloaded(episode));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemState(episode));
		assertEquals(file.getPath(), service.getItem(episode).filePath);
		assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// The broadcast just before the first DOWNLOADED is taken as the last progress report,
		// which has to count every served byte.
		Intent progress = broadcasts.get(broadcasts.lastIndexOf(broadcast("AudioCache.broadcast.DOWNLOADED")) - 1);

		assertEquals(served.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(served.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		// Foreground ends once no download is left.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotNull(broadcast("AudioCache.broadcast.SAVED"));
	}

	@Test
	public void refusesHtmlAnswer()
	{
		loadEmptyCache();
		// The assertions below expect this path to come back with text/html, and the download to
		// be refused for that.
		String page = host.getBaseUrl() + "/page.html";

		service.download(page, false);
		drain();
		assertEquals(CacheItem.CacheState.ERROR, service.getItemState(page));
		Intent error = broadcast("AudioCache.broadcast.ERROR");

		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		// the episode screen shows the message only for the key it names, as for a failed delete
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		// Neither a result file nor a partial file is left behind.
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getFilePath(page) + FileDownloader.TEMP_SUFFIX).exists());
		assertFalse(service.isDownloaded(page));
	}

	@Test
	public void cancelsRunningDownload()
	{
		loadEmptyCache();
		service.download(episode, false);
		// Taking the download intent without running it lets the cancel reach the downloader
		// first.
		Intent download = shadowOf(app).getNextStartedService();

		service.cancelDownload(episode);
		Intent cancel = shadowOf(app).getNextStartedService();

		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel is delivered to the shared downloader before the download is handled, so that
		// download is handled as cancelled.
		downloader().onStartCommand(cancel, 0, 1);
		downloader().onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(broadcast("FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItemState(episode));
		assertFalse(new File(service.getFilePath(episode)).exists());
		assertFalse(new File(service.getFilePath(episode) + FileDownloader.TEMP_SUFFIX).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesCachedFile() throws IOException
	{
		loadEmptyCache();
		// A faked file, flagged as downloaded, stands in for a finished download.
		File file = downloadedFake(episode);

		assertTrue(service.deleteCache(episode));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(episode));
		// After a delete the key remains in the map as READY rather than being removed.
		assertEquals(CacheItem.CacheState.READY, service.getItemState(episode));
		assertEquals(episode, broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void savesMapAndLoadsItBackAfterRestart()
	{
		loadEmptyCache();
		service.setProgress(episode, 5000);
		// ONLY_IF_CHANGED is set; the setProgress above counts as a change, so a save still
		// starts.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		assertEquals(List.of("AudioCacheSaver"), drain());
		assertEquals(CACHE, broadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// Destroying the service and dropping the static registration leave no copy in memory, so
		// the next load has to read the saved file.
		controller.destroy();
		AudioCacheService.registerCache(CACHE, null);
		service = start();
		// a state set before any file is loaded is kept in the loaded map
		service.setItemState("http://127.0.0.1/kept.mp3", CacheItem.CacheState.QUEUED);
		service.loadCache(CACHE);
		assertEquals(List.of("AudioCacheLoader"), drain());
		assertEquals(CACHE, broadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		// 5000 comes back from the file the earlier save wrote.
		assertEquals(5000, service.getProgress(episode));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItemState("http://127.0.0.1/kept.mp3"));
	}

	@Test
	public void mergesAndDeletesSecondCacheFile() throws IOException
	{
		// The second file is written directly with AudioCacheSaver.save and holds one episode
		// marked as downloaded.
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

		other.setItemFlag(episode, true);
		other.setItemState(episode, CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.save(app, OTHER, other);
		loadEmptyCache();
		service.setItemState("http://127.0.0.1/kept.mp3", CacheItem.CacheState.QUEUED);

		service.startMergeAndDelete(OTHER);
		assertEquals(List.of("AudioCacheLoader"), drain());
		assertEquals(OTHER, broadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isDownloaded(episode));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItemState("http://127.0.0.1/kept.mp3"));
		// After the merge, the second file is deleted from app storage and its static registration
		// is removed.
		assertFalse(app.getFileStreamPath(OTHER).exists());
		assertNull(AudioCacheService.getCache(OTHER));
		// the merged file is marked not found, so it is not asked for again
		service.startMergeAndDelete(OTHER);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void updaterRecordsDownloadOfAnotherCacheFileAndFiresAutoplay() throws IOException
	{
		loadEmptyCache();
		// The test checks further down that this broadcast fires when the download completes.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		service.download(episode, false, true, autoplay);
		// The service switches to OTHER while the download is still queued. The drained order
		// shows the main file saved, then updated by AudioCacheUpdater, before OTHER is loaded.
		// The check below reads CACHE back from disk to confirm the download was recorded there.
		service.loadCache(OTHER);
		// Only the first four starts are compared; more may follow them.
		assertEquals(List.of("FileDownloader", "AudioCacheSaver", "AudioCacheUpdater", "AudioCacheLoader"), drain().subList(0, 4));
		assertTrue(AudioCacheLoader.load(app, CACHE).isDownloaded(episode));
		assertEquals(episode, broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		// getBroadcastIntents lists only global broadcasts, so the local cache broadcasts do not
		// take index 0.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void foregroundEndsWithTheLastDownloadAndAPendingKeyIsNotFetchedTwice()
	{
		loadEmptyCache();
		String second = host.getBaseUrl() + "/episode2.mp3";

		service.download(episode, false);
		service.download(second, false);
		// Asking again for a queued key still returns true but starts no second download, as the
		// queue checks below show.
		assertTrue(service.download(episode, false));
		Intent first = shadowOf(app).getNextStartedService();
		Intent next = shadowOf(app).getNextStartedService();

		assertNull(shadowOf(app).getNextStartedService());
		downloader().onHandleIntent(first);
		shadowOf(Looper.getMainLooper()).idle();
		// With one download still pending, foreground stays on and no save starts between
		// downloads.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(app).getNextStartedService());
		downloader().onHandleIntent(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isForegroundStopped());
		// A single save follows the last download.
		assertEquals(List.of("AudioCacheSaver"), drain());
	}

	@Test
	public void fileAlreadyInCacheIsNotFetchedUnlessItIsGone() throws IOException
	{
		loadEmptyCache();
		File file = downloadedFake(episode);

		// A flagged key whose file exists is answered at once with ALREADY_IN_CACHE and stays
		// READY.
		assertTrue(service.download(episode, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getItemState(episode));
		assertNull(shadowOf(app).getNextStartedService());
		// nothing is fetched, so the service does not go to the foreground
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Once the file is gone, the flag alone no longer stops a fetch.
		file.delete();
		service.download(episode, false);
		assertEquals(List.of("FileDownloader"), drain().subList(0, 1));
		assertTrue(file.exists());
	}

	@Test
	public void downloadPolicyReadsTheBatterySaverThroughTheCreatedService()
	{
		assertFalse(DownloadPolicy.isPowerSavingMode());
		// The answer changes with the PowerManager shadow alone, so DownloadPolicy reads the live
		// system service rather than a value stored earlier.
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		assertTrue(DownloadPolicy.isPowerSavingMode());
		// With battery saver on, unfinished downloads are to be paused.
		assertTrue(DownloadPolicy.shouldPauseUnfinishedDownloads());
	}

	@Test
	public void loadAskedForDuringASaveWaitsForTheSave()
	{
		loadEmptyCache();
		// Setting a state changes the map, so loading another file has to save this one first.
		service.setItemState(episode, CacheItem.CacheState.QUEUED);

		service.loadCache(OTHER);
		Intent save = shadowOf(app).getNextStartedService();

		assertEquals(P + "AudioCacheSaver", save.getComponent().getClassName());
		// Only the save is queued; the load is held back until the save finishes.
		assertNull(shadowOf(app).getNextStartedService());
		Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(save);
		shadowOf(Looper.getMainLooper()).idle();
		// The load starts once the save's result reaches the service through the main looper.
		Intent load = shadowOf(app).getNextStartedService();

		assertEquals(OTHER, load.getStringExtra(P + "extra.FILENAME"));
	}
}
