/*
 * Background worker that writes one snapshot of the audio cache per request. The map arrives
 * parceled in the intent and is written through AudioCacheMap.writeTo into a private app file.
 * Exactly one broadcast reports the outcome, and requests run one at a time on the IntentService
 * thread.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app file named by FILENAME and broadcasts SAVED, or ERROR
 * when the file cannot be written. Both carry FILENAME so the service can ignore stale results.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.extra.AUDIO_CACHE");
		final Intent broadcast = new Intent("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.SAVED");
		try
		{
			// MODE_PRIVATE replaces any earlier file of that name, so each save writes the whole
			// map.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try
			{
				cache.writeTo(out);
			}
			finally
			{
				// Closing flushes the buffered stream, so a failure while flushing also becomes
				// ERROR.
				out.close();
			}
		}
		catch (IOException e)
		{
			broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The package makes the broadcast reach the service's not-exported receiver.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
