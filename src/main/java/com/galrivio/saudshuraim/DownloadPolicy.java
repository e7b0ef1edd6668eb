package com.galrivio.saudshuraim;

import android.app.Application;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

/**
 * Whether downloads may run now, from the device's state. Downloads and deletes go to the shared
 * storage, so both need it mounted for writing. The power state is read through the process's
 * application, since the callers hand over no Context.
 */
public class DownloadPolicy
{
	public static boolean isAllowed()
	{
		return isStorageAvailable();
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True while the device's battery saver is on.
	 */
	public static boolean isPowerSavingMode()
	{
		Context context = application();
		PowerManager powerManager = context != null ? (PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;

		return powerManager != null && powerManager.isPowerSaveMode();
	}

	/**
	 * True while the battery saver is on and the device is not charging: unfinished downloads
	 * then wait.
	 */
	public static boolean shouldPauseUnfinishedDownloads()
	{
		if(!isPowerSavingMode()) return false;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		BatteryManager batteryManager = (BatteryManager) application().getSystemService(Context.BATTERY_SERVICE);

		return batteryManager == null || !batteryManager.isCharging();
	}

	private static Context application()
	{
		try
		{
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch(ReflectiveOperationException e)
		{
			return null;
		}
	}
}
