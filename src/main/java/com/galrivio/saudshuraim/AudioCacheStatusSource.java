/*
 * Lets a list ask for the state and progress of a key and be told of changes. AudioCacheMap offers
 * matching getters and calls StatusListener after its changes.
 */
package com.galrivio.saudshuraim;

/**
 * Answers the cache state and progress of a track uri, e.g. for a list that draws them.
 */
public interface AudioCacheStatusSource
{
	/**
	 * Told of every change to an item that should be saved, with the item's state after it.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	CacheItem.CacheState getItemState(String key);
	int getProgress(String key);
}
