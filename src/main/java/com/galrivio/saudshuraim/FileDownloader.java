/*
 * Runs as an IntentService. The worker thread takes the requests in turn, while onStartCommand
 * still sees every intent on the main thread as soon as it arrives. Cancelling depends on that
 * split: onStartCommand records a cancel time per FROM_URI in the shared cancelTimes map, and the
 * worker's copy loop checks that map between reads. For each request onHandleIntent opens the
 * connection, checks the MIME type, has copy fill the temp file, renames it, and then sends
 * exactly one final broadcast.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as FileDownloader.broadcast.* local broadcasts. The bytes go into
 * TO_PATH + TEMP_SUFFIX first, and only a complete download is renamed to TO_PATH; a file already
 * at TO_PATH is kept and reported DOWNLOADED unless OVERWRITE is set. An answer whose MIME type is
 * in UNACCEPTABLE_MIME_TYPES (e.g. an HTML page instead of audio) is an ERROR.
 * A CANCEL request is taken when it arrives, not in turn: it stops the running download of its
 * FROM_URI and every queued one of it that is not newer than the CANCEL's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	static final String TEMP_SUFFIX = ".part";
	/**
	 * PROGRESS is sent at most this often (ms), since each one updates the notification.
	 */
	private static final long PROGRESS_INTERVAL = 250;

	/**
	 * Holds the latest CANCEL TIMESTAMP per FROM_URI. The main thread writes it and the worker
	 * reads it, so the map is concurrent. A later CANCEL for the same uri replaces the earlier
	 * time.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The time is recorded here and not in onHandleIntent, because onHandleIntent only runs
		// after the download queued ahead of it has ended.
		if("com.galrivio.saudshuraim.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelTimes.put(intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI"),
					intent.getLongExtra("com.galrivio.saudshuraim.extra.TIMESTAMP", 0L));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if("com.galrivio.saudshuraim.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		String from = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
		String to = intent.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH");
		long timestamp = intent.getLongExtra("com.galrivio.saudshuraim.extra.TIMESTAMP", 0L);
		File target = new File(to);
		File temp = new File(to + TEMP_SUFFIX);

		// An existing target is reported DOWNLOADED, with its autoplay extras, without any network
		// access.
		if(target.exists() && !intent.getBooleanExtra("com.galrivio.saudshuraim.extra.OVERWRITE", false))
		{
			broadcastDownloaded(intent);
			return;
		}
		send(broadcast("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;

		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.galrivio.saudshuraim.extra.ACCEPT_HEADER"));
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galrivio.saudshuraim.extra.UNACCEPTABLE_MIME_TYPES");
			// Reading the content type makes the request. An HTTP error status shows up later as
			// an IOException from getInputStream inside copy and becomes an ERROR.
			String contentType = connection.getContentType();

			// The MIME type is the content type without its parameters, e.g. "text/html".
			if(contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
			{
				error = getString(R.string.download_refused_mime_type, contentType);
			}
			else
			{
				// The rename runs only after copy has read the whole response, so TO_PATH only
				// ever receives a finished file.
				cancelled = !copy(connection, intent, from, timestamp, temp);
				if(!cancelled && !temp.renameTo(target))
				{
					error = getString(R.string.download_not_saved, to);
				}
			}
		}
		catch(IOException e)
		{
			error = e.toString();
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		// Every path ends in exactly one of CANCELLED, ERROR or DOWNLOADED. On the first two the
		// partial temp file is removed.
		if(cancelled || error != null)
		{
			temp.delete();
			send(cancelled ? broadcast("CANCELLED", intent) :
					broadcast("ERROR", intent).putExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE", error));
		}
		else
		{
			broadcastDownloaded(intent);
		}
	}

	/**
	 * Copies the response into temp, with PROGRESS at most every PROGRESS_INTERVAL ms and once at
	 * the end. Returns false when cancelled.
	 */
	private boolean copy(HttpURLConnection connection, Intent intent, String from, long timestamp, File temp) throws IOException
	{
		long total = connection.getContentLengthLong();
		long received = 0;
		// Starting at minus the interval makes the first chunk always send PROGRESS: an uptime of
		// 0 gives 0 - (-250) = 250, which meets the 250 ms limit.
		long lastProgress = -PROGRESS_INTERVAL;
		byte[] buffer = new byte[8192];
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(temp);

		try
		{
			int count;

			// The cancel check runs after each read, so a cancel takes effect within one 8192-byte
			// chunk, or as soon as a blocked read returns.
			while((count = in.read(buffer)) >= 0)
			{
				if(isCancelled(from, timestamp))
				{
					return false;
				}
				out.write(buffer, 0, count);
				received += count;
				long now = SystemClock.uptimeMillis();

				if(now - lastProgress >= PROGRESS_INTERVAL)
				{
					lastProgress = now;
					// Chunks that arrive inside the interval only add to received. For example,
					// reads at 0, 100 and 260 ms send PROGRESS at 0 and 260 only.
					broadcastProgress(intent, received, total);
				}
			}
		}
		finally
		{
			out.close();
			in.close();
		}
		// This last PROGRESS always carries the full count, even when the last chunk fell inside
		// the interval. TOTAL_BYTES is -1 when the server sent no length.
		broadcastProgress(intent, received, total);
		return true;
	}

	private boolean isCancelled(String key, long timestamp)
	{
		Long cancelTime = cancelTimes.get(key);

		// Stops any request that is not newer than the cancel: a CANCEL at 100 stops requests
		// stamped 100 or less, while one stamped 150 runs.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * A broadcast with the extras every FileDownloader broadcast carries.
	 */
	private static Intent broadcast(String name, Intent request)
	{
		// Every broadcast repeats the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so a
		// receiver can match it to its own entry.
		Intent intent = new Intent("com.galrivio.saudshuraim.FileDownloader.broadcast." + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", request.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI"));
		intent.putExtra("com.galrivio.saudshuraim.extra.TO_PATH", request.getStringExtra("com.galrivio.saudshuraim.extra.TO_PATH"));
		intent.putExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.galrivio.saudshuraim.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastProgress(Intent request, long received, long total)
	{
		Intent intent = broadcast("PROGRESS", request);

		intent.putExtra("com.galrivio.saudshuraim.extra.PROGRESS_BYTES", received);
		intent.putExtra("com.galrivio.saudshuraim.extra.TOTAL_BYTES", total);
		send(intent);
	}

	private void broadcastDownloaded(Intent request)
	{
		Intent intent = broadcast("DOWNLOADED", request);
		PendingIntent autoplayIntent = request.getParcelableExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT");

		intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", request.getBooleanExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false));
		if(autoplayIntent != null)
		{
			intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		send(intent);
	}
}
