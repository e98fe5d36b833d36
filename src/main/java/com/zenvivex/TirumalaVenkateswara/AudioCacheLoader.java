/*
 * Background worker that restores the saved audio cache. Each request opens one private app file,
 * rebuilds the map through AudioCacheMap.readFrom and sends exactly one broadcast. Requests queue
 * on the IntentService worker thread, so two loads never overlap.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app file named by FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR when the file cannot be read. Both carry FILENAME so the service can ignore
 * stale results.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * A file that does not exist yet loads as an empty map. On the first start this makes it the
	 * service's current cache file, so later saves, including the one in onDestroy, write to it;
	 * an ERROR would leave the service with no current file and nothing would ever be saved.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
		final Intent broadcast = new Intent("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.LOADED");
		// This stays null on ERROR, so that broadcast carries no AUDIO_CACHE extra.
		AudioCacheMap cache = null;
		try
		{
			final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try
			{
				cache = AudioCacheMap.readFrom(in);
			}
			finally
			{
				// The finally block closes the file even when readFrom throws partway through an
				// entry; a failure in close also ends up as ERROR.
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			cache = new AudioCacheMap();
		}
		catch (IOException e)
		{
			// A truncated or unreadable file lands here. Only the action is switched, so the
			// extras below are still added.
			broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The package makes the broadcast reach the service's not-exported receiver.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", fileName);
		if (cache != null)
			broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
