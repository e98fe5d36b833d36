package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes and rebroadcasts them under AudioCache
 * actions. URLs with no cache entry are ignored. Status moves from DOWNLOADING to DOWNLOADED,
 * CANCELLED or ERROR.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.hasItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH");
					service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, filePath);
				}
			}
		}

		// This starts a new if chain, which changes nothing because an action matches at most one
		// of these strings.
		if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.hasItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH");
					// The downloaded flag and the DOWNLOADED status are both set before DOWNLOADED
					// is rebroadcast with the autoplay flag from the request.
					service.cache.setDownloaded(fromUri, true);
					service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, filePath, autoplay);
				}

			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.hasItem(fromUri))
				{
					// A cancel only updates the status; no AudioCache broadcast is sent.
					service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
				}
			}
		}
		else if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.hasItem(fromUri))
				{
					service.cache.setStatus(fromUri, ItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.ERROR_MESSAGE");
					// A non-empty message is sent in the FILE extra of the ERROR broadcast.
					// Otherwise the ERROR broadcast carries an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0)
						service.broadcastFileError(errorMessage);
					else
					{
						service.broadcastUnknownError();
					}
				}
			}
		}
	}

}
