/*
 * IntentService worker, so each intent is handled on its background thread, one at a time. It
 * reads the item, asset folder and ringtone type from PREFIX extras, picks the matching shared
 * directory and MediaStore flag column, inserts an audio row, streams the asset bytes into it and
 * sets that row as the default. Exactly one broadcast with CATEGORY_DEFAULT is sent per intent,
 * carrying success or the exception text.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Registers one asset track with MediaStore in the shared folder of a ringtone type, copies the
 * asset into that entry and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.zenvivex.TirumalaVenkateswara.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than notification or alarm, including a missing extra, keeps the ringtone
		// directory and flag chosen below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Built before the try so both outcomes send the same intent object.
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			String directory = Environment.DIRECTORY_RINGTONES;
			String column = MediaStore.Audio.Media.IS_RINGTONE;
			if(type == RingtoneManager.TYPE_NOTIFICATION)
			{
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.Media.IS_NOTIFICATION;
			}
			else if(type == RingtoneManager.TYPE_ALARM)
			{
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.Media.IS_ALARM;
			}

			// MediaStore places the entry in the shared folder of that type; the asset is copied into it.
			String name = item.getPath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// The MIME type is guessed from the file name's extension; an unknown extension gives
			// null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Flags the entry as the chosen sound type and, with the next line, not as music.
			values.put(column, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The asset path is folder, a slash and the item's path, e.g. folder Audio41817 and
			// path track1.wav open Audio41817/track1.wav; both streams close before the default is
			// set.
			try(InputStream in = getAssets().open(folder + "/" + name); OutputStream out = getContentResolver().openOutputStream(uri))
			{
				// Copies in 8192-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}

			// Runs only after the copy has finished and the streams have closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast.setAction(PREFIX + "RINGTONE_SET");
		}
		catch(Exception e)
		{
			// Any failure lands here, including a missing item extra, which makes item.getPath()
			// throw; toString() gives the exception class and message.
			broadcast.setAction(PREFIX + "ERROR");
			broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}
		sendBroadcast(broadcast);
	}
}
