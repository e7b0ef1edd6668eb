/*
 * Keeps, per track uri, the download state, progress, priority, file flag and file path, guarded
 * by this object's monitor, and stores them as JSON. Each mutator changes its item under the lock
 * and then releases the lock before calling changed. changed runs trim and then statusListener, so
 * neither the listener nor a file deletion runs while the lock is held. Getters return copies or
 * single fields, so no caller holds a live CacheItem. read builds a map straight from JSON without
 * trimming or notifying. write and mergeFrom work from snapshot copies.
 */
package com.galrivio.saudshuraim;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's record of track uris (the keys) and their CacheItems, in the order they were first
 * added. Downloads go into the cache directory, named after the last segment of the uri; while a
 * download runs the item records its temp path. When more than maxItems keys are held, the oldest
 * one is dropped and its downloaded file deleted, and deleteCallback is told the outcome.
 * Every change that should be saved is reported to statusListener, outside the map's lock.
 */
public class AudioCacheMap
{
	/**
	 * Told from the FileDeleteTask result of the evicted key, the path it tried to delete and
	 * whether that worked.
	 */
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * maxItems is 0, and every mutator ends in trim, so an item added to this map is dropped again
	 * before the call returns.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are read into a local before use, so the null check and the call see the same
	 * value even if the field is reset meanwhile.
	 */
	DeleteCallback deleteCallback;
	AudioCacheStatusSource.StatusListener statusListener;
	private final int maxItems;
	/**
	 * Insertion order: putting an existing key again keeps its place, so the head that trim
	 * removes is the key first added, not the one least recently changed.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxItems, DeleteCallback deleteCallback)
	{
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The shared Podcasts folder.
	 */
	public String getCacheDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	/**
	 * Where the finished download of key goes: the cache directory and the file name of the uri.
	 */
	public String getFilePath(String key)
	{
		return new File(getCacheDirectory(), fileNameOf(key)).getAbsolutePath();
	}

	/**
	 * Where the download of key is written until it is complete (FileDownloader's temp file).
	 */
	public String getTempPath(String key)
	{
		return getFilePath(key) + FileDownloader.TEMP_SUFFIX;
	}

	public synchronized boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;

		// A null or unknown key gives CacheItem.empty() rather than null, and a known key gives a
		// copy, so changes go only through the setters.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemState(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;

		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;

		return item != null && item.fileAvailable;
	}

	public synchronized int getProgress(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;

		// -1 stands for no record of the key.
		return item != null ? item.progress : -1;
	}

	public String getDisplayName(String key)
	{
		return displayNameOf(key);
	}

	public void setItemState(String key, CacheItem.CacheState state)
	{
		boolean changed;

		synchronized(this)
		{
			CacheItem item = items.get(key);

			// Worked out before obtainItem adds the key, so a new key counts as a change even when
			// its state equals the default.
			changed = item == null || item.state != state;
			obtainItem(key).state = state;
		}
		if(changed) changed(key, state);
	}

	public void setItemPriority(String key, int priority, CacheItem.CacheState state)
	{
		synchronized(this)
		{
			CacheItem item = obtainItem(key);

			item.priority = priority;
			item.state = state;
		}
		// Reports on every call, even when neither the priority nor the state changed.
		changed(key, state);
	}

	public void setProgress(String key, int progress)
	{
		CacheItem.CacheState state;

		synchronized(this)
		{
			CacheItem item = obtainItem(key);

			item.progress = progress;
			state = item.state;
		}
		// Each progress step reaches statusListener and runs trim, with the item's current state.
		changed(key, state);
	}

	/**
	 * Records whether the item's file is complete. A finished download has moved from its temp
	 * file to the final one, so the recorded path follows it.
	 */
	public void setItemFlag(String key, boolean flag)
	{
		CacheItem.CacheState state;
		boolean changed;

		synchronized(this)
		{
			CacheItem item = items.get(key);

			changed = item == null || item.fileAvailable != flag;
			item = obtainItem(key);
			item.fileAvailable = flag;
			// Example: "/x/episode_1.mp3" + TEMP_SUFFIX becomes "/x/episode_1.mp3". With no path
			// recorded, the path is derived from the key instead. A set flag never touches a path
			// of any other form.
			if(flag && item.filePath.endsWith(FileDownloader.TEMP_SUFFIX))
			{
				item.filePath = item.filePath.substring(0, item.filePath.length() - FileDownloader.TEMP_SUFFIX.length());
			}
			else if(flag && item.filePath.length() == 0)
			{
				item.filePath = getFilePath(key);
			}
			state = item.state;
		}
		if(changed) changed(key, state);
	}

	public void setItemPath(String key, String path)
	{
		synchronized(this)
		{
			// A null path is stored as "", which setItemFlag later replaces with getFilePath(key).
			obtainItem(key).filePath = path != null ? path : "";
		}
		// Only trim runs here and statusListener is not told, but trim can evict the head when
		// this call added a new key.
		trim();
	}

	/**
	 * Takes in the items of other. Where both hold a key, other's item wins, unless only this
	 * map's item has its file.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// The snapshot is taken under other's lock and released before this lock is taken, so the
		// two locks are never held together. Its copies keep the two maps from sharing items.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();

		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem mine = items.get(entry.getKey());

				// Example: if this item has its file and other's item does not, this one stays. In
				// every other case other's copy replaces it. Existing keys keep their place, new
				// keys go to the end, and statusListener is not told.
				if(mine == null || !mine.fileAvailable || entry.getValue().fileAvailable)
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		trim();
	}

	/**
	 * Writes the items as JSON; read reads them back into a new map.
	 */
	void write(OutputStream out) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();

			// Writing from a snapshot keeps the lock free while the stream is written.
			for(Map.Entry<String, CacheItem> entry : snapshot())
			{
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();

				object.put("key", entry.getKey());
				object.put("state", item.state.name());
				object.put("path", item.filePath);
				object.put("available", item.fileAvailable);
				object.put("progress", item.progress);
				object.put("priority", item.priority);
				array.put(object);
			}
			out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	}

	static AudioCacheMap read(InputStream in, int maxItems) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;

		while((count = in.read(buffer)) > 0)
		{
			bytes.write(buffer, 0, count);
		}
		try
		{
			// No deleteCallback and no trim here, so a file with more than maxItems entries keeps
			// them all until the next mutator runs trim.
			AudioCacheMap cacheMap = new AudioCacheMap(maxItems, null);
			JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");

			for(int i = 0; i < array.length(); ++i)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();

				// A missing field raises JSONException, which becomes an IOException. An unknown
				// state name instead throws IllegalArgumentException from valueOf.
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.filePath = object.getString("path");
				item.fileAvailable = object.getBoolean("available");
				item.progress = object.getInt("progress");
				item.priority = object.getInt("priority");
				// If a key appears twice, the later entry wins but stays at the earlier entry's
				// place.
				cacheMap.items.put(object.getString("key"), item);
			}
			return cacheMap;
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());

		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	/**
	 * The item of key, made and added if there is none. The caller holds the lock and calls
	 * trim, through changed, once it has let go of it.
	 */
	private CacheItem obtainItem(String key)
	{
		CacheItem item = items.get(key);

		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem.CacheState state)
	{
		// Trim runs first, so the listener sees the map after eviction.
		trim();
		AudioCacheStatusSource.StatusListener listener = statusListener;

		if(listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * Drops the oldest keys while there are more than maxItems, deleting their downloaded files.
	 */
	private void trim()
	{
		// Each pass removes one head entry under the lock. An entry with no file or no path is
		// just dropped, and continue takes the lock again. The delete task is started only after
		// the lock is released. Example: with maxItems 2 and three keys, the first key added is
		// removed and its file deleted if it was downloaded.
		while(true)
		{
			final String key;
			final String path;

			synchronized(this)
			{
				if(items.size() <= maxItems) return;
				Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
				Map.Entry<String, CacheItem> eldest = iterator.next();

				iterator.remove();
				if(!eldest.getValue().fileAvailable || eldest.getValue().filePath.length() == 0) continue;
				key = eldest.getKey();
				path = eldest.getValue().filePath;
			}
			new FileDeleteTask(new FileDeleteTask.ResultCallback()
			{
				@Override
				public final void onResult(boolean success)
				{
					// deleteCallback is read when the delete finishes, so the callback in place at
					// that moment is the one told.
					DeleteCallback callback = deleteCallback;

					if(callback != null)
					{
						callback.onDeleteResult(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * The last path segment of the uri, decoded, e.g. "episode 1.mp3".
	 */
	static String displayNameOf(String key)
	{
		// Uri.getLastPathSegment decodes escapes such as %20, and gives null when there is no
		// path, which becomes "".
		String name = key != null ? Uri.parse(key).getLastPathSegment() : null;

		return name != null ? name : "";
	}

	/**
	 * The display name with every character that a file name should not hold replaced.
	 */
	private static String fileNameOf(String key)
	{
		// Example: "épisode 1.mp3" becomes "_pisode_1.mp3", since anything outside letters,
		// digits, dot, underscore and hyphen turns into "_".
		String name = displayNameOf(key).replaceAll("[^A-Za-z0-9._-]", "_");

		if(name.length() == 0 || name.startsWith("."))
		{
			// Example: a name ".mp3" with key hash 255 becomes "audio_ff.mp3", so the file has a
			// name and does not start with a dot.
			name = "audio_" + Integer.toHexString(key != null ? key.hashCode() : 0) + name;
		}
		return name;
	}
}
