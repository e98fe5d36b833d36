package com.zenvivex.TirumalaVenkateswara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the cache service on connect and points it at a fixed cache file. cacheServiceConnected
 * follows the connection state.
 */
final class CacheServiceConnection implements ServiceConnection
{
	final Audio41817 activity;

	CacheServiceConnection(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName cname, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder)service;

		activity.audioCacheService = (AudioCacheService)binder.getService();
		activity.cacheServiceConnected = true;
		activity.audioCacheService.setCacheFile("Audio41817_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName cname)
	{
		// This method is only invoked when the service crashes or is killed by Android.
		activity.cacheServiceConnected = false;
		// The flag is cleared before the service reference is cleared.
		activity.clearCacheService();
	}
}
