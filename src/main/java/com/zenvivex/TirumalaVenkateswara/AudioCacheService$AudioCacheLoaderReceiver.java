package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results, but only for the file in loadingFile, so a stale load cannot
 * replace the cache. On cancel or error the current map stays in place.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
			{
				service.cacheFileName = cacheFilePath;
				final AudioCacheMap newCache = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.extra.AUDIO_CACHE");
				// The whole map is replaced. Its listener becomes a LoadedCacheListener, not the
				// ServiceCacheListener set in onCreate.
				service.cache = newCache;
				if (cacheFilePath.equals(service.pendingFile))
					service.pendingFile = "";
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(cacheFilePath);
				// Loading state is cleared only after LOADED has been rebroadcast for this file.
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
			{
				service.broadcastCancelled(cacheFilePath);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
			{
				service.broadcastUnknownError();
				service.loading = false;
				service.loadingFile = "";
			}

		}
	}

}
