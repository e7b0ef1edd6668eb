/*
 * Holds the cache record for one uri as plain public fields, whose defaults mean nothing is known
 * yet: state NONE, an empty path, no file and progress -1. Each CacheState carries a string
 * resource id, so the label shown follows the current language.
 */
package com.galrivio.saudshuraim;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a track uri in the cache, where its file is, whether
 * the file is there, its progress (the saved playback position) and its priority. AudioCacheMap
 * hands out copies, so a CacheItem read by a caller does not change under it.
 */
public class CacheItem
{
	/**
	 * The cache and playback states of a track. The name of a constant is what the STATUS_CHANGE
	 * broadcast carries.
	 */
	public enum CacheState
	{
		NONE(R.string.cache_state_none),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		READY(R.string.cache_state_ready),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		private final int labelId;

		CacheState(int labelId)
		{
			this.labelId = labelId;
		}

		/**
		 * Looks the label up on every call, so it follows the context's current configuration.
		 */
		public CharSequence getLabel(Context context)
		{
			return context.getText(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	public String filePath = "";
	/**
	 * True once the file at filePath is complete.
	 */
	public boolean fileAvailable;
	/**
	 * The saved playback position in milliseconds, -1 when none is known.
	 */
	public int progress = -1;
	public int priority;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * Copies all five fields. They are enums, strings or primitives, so the copy shares nothing a
	 * caller could change.
	 */
	final CacheItem copy()
	{
		CacheItem item = new CacheItem();

		item.state = state;
		item.filePath = filePath;
		item.fileAvailable = fileAvailable;
		item.progress = progress;
		item.priority = priority;
		return item;
	}
}
