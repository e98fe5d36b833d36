package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results, but only for the file in savingFile. Whether the save
 * succeeded, was cancelled or failed, a waiting switch still goes ahead by loading pendingFile, so
 * a failed save never blocks setCacheFile.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.SAVED".equals(action))
		{

			final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
			{
				service.broadcastSaved(cacheFilePath);
				service.saving = false;
				service.savingFile = "";

				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					// loadCache already clears pendingFile when it starts the load. This line also
					// clears it when loadCache dropped the request because that file was already
					// loading.
					service.pendingFile = "";
				}
			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
			{
				service.broadcastCancelled(cacheFilePath);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
			{
				service.broadcastUnknownError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
