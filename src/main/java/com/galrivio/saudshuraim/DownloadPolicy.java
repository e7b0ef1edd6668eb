/*
 * Answers through static methods whether storage allows downloads and whether the battery saver
 * should hold them back. The static context is the only state and stays null until it is set.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

/**
 * Whether downloads may run now, from the device's state. Downloads and deletes go to the shared
 * storage, so both need it mounted for writing. The callers pass no Context, so the power state is
 * read through the application context that AudioCacheService hands over in its onCreate.
 */
public class DownloadPolicy
{
	static Context context;

	/**
	 * Checks only the storage; the battery saver is asked separately through
	 * shouldPauseUnfinishedDownloads.
	 */
	public static boolean isAllowed()
	{
		return isStorageAvailable();
	}

	public static boolean isStorageAvailable()
	{
		// Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True while the device's battery saver is on; false until the cache service has been created.
	 */
	public static boolean isPowerSavingMode()
	{
		return context != null && ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
	}

	/**
	 * Unfinished downloads wait while the battery saver is on.
	 */
	public static boolean shouldPauseUnfinishedDownloads()
	{
		return isPowerSavingMode();
	}
}
