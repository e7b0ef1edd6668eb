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
import java.util.Locale;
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
	private static final String PREFIX = "com.galrivio.saudshuraim.";
	private static final long PROGRESS_INTERVAL = 250;

	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");

			if(key != null)
			{
				cancelTimes.put(key, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			return;
		}
		String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);

		if(from == null || from.length() == 0 || to == null || to.length() == 0)
		{
			send(broadcast("ERROR", intent, to).putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_missing_address)));
			return;
		}
		File target = new File(to);
		File temp = new File(to + TEMP_SUFFIX);

		if(target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
		{
			broadcastDownloaded(intent, to);
			return;
		}
		send(broadcast("DOWNLOADING", intent, to));
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;

		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");

			if(accept != null && accept.length() > 0)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();

			if(code < 200 || code >= 300)
			{
				error = getString(R.string.download_http_error, code, connection.getResponseMessage());
			}
			else if(isUnacceptable(connection.getContentType(), intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES")))
			{
				error = getString(R.string.download_refused_mime_type, connection.getContentType());
			}
			else
			{
				cancelled = !copy(connection, intent, from, timestamp, temp, to);
				if(!cancelled)
				{
					if((target.exists() && !target.delete()) || !temp.renameTo(target))
					{
						error = getString(R.string.download_not_saved, to);
					}
				}
			}
		}
		catch(IOException e)
		{
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		if(cancelled || error != null)
		{
			temp.delete();
			send(cancelled ? broadcast("CANCELLED", intent, to) :
					broadcast("ERROR", intent, to).putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
		}
		else
		{
			broadcastDownloaded(intent, to);
		}
	}

	/**
	 * Copies the response into temp, with PROGRESS at most every PROGRESS_INTERVAL ms and once at
	 * the end. Returns false when cancelled; a short body is an IOException.
	 */
	private boolean copy(HttpURLConnection connection, Intent intent, String from, long timestamp, File temp, String to) throws IOException
	{
		long total = Math.max(connection.getContentLengthLong(), 0L);
		long received = 0;
		long lastProgress = -PROGRESS_INTERVAL;
		byte[] buffer = new byte[8192];
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(temp);

		try
		{
			int count;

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
					broadcastProgress(intent, to, received, total);
				}
			}
		}
		finally
		{
			out.close();
			in.close();
		}
		if(total > 0 && received < total)
		{
			throw new IOException(getString(R.string.download_incomplete, received, total));
		}
		broadcastProgress(intent, to, received, total);
		return true;
	}

	private boolean isCancelled(String key, long timestamp)
	{
		Long cancelTime = cancelTimes.get(key);

		return cancelTime != null && cancelTime >= timestamp;
	}

	private static boolean isUnacceptable(String contentType, ArrayList<String> mimeTypes)
	{
		if(contentType == null || mimeTypes == null) return false;
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);

		for(String unacceptable : mimeTypes)
		{
			if(mimeType.equals(unacceptable.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	/**
	 * A broadcast with the extras every FileDownloader broadcast carries.
	 */
	private static Intent broadcast(String name, Intent request, String to)
	{
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
		intent.putExtra(PREFIX + "extra.TO_PATH", to);
		intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastProgress(Intent request, String to, long received, long total)
	{
		send(broadcast("PROGRESS", request, to)
				.putExtra(PREFIX + "extra.PROGRESS_BYTES", received)
				.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
	}

	private void broadcastDownloaded(Intent request, String to)
	{
		Intent intent = broadcast("DOWNLOADED", request, to);
		PendingIntent autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");

		intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		if(autoplayIntent != null)
		{
			intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		send(intent);
	}
}
