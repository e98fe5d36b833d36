/*
 * Runs download requests one at a time on the IntentService worker thread. It copies each HTTP
 * response into a ".part" file beside TO_PATH and renames that file into place only when the copy
 * ends without a cancel. onStartCommand runs on the main thread and shares downloadingUri and
 * cancelled with the worker. A CANCEL sets the flag only when its FROM_URI equals the URI in
 * progress, and the copy loop checks the flag between buffers. Every request ends in exactly one
 * result broadcast kept inside this package, and the finally block clears downloadingUri so that a
 * late CANCEL matches nothing.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR with ERROR_MESSAGE. Every broadcast carries FROM_URI, TO_PATH and
 * AUTOPLAY. The data goes to a temporary file that is renamed to TO_PATH once complete, so TO_PATH
 * never holds a partial or refused download.
 */
public class FileDownloader extends IntentService
{
	/**
	 * A CANCEL stops only the download whose FROM_URI equals the one being fetched, so a CANCEL
	 * for a queued or finished URI does nothing.
	 */
	private static final String CANCEL = "com.zenvivex.TirumalaVenkateswara.FileDownloader.action.CANCEL";

	/** The URI being downloaded, and whether a CANCEL for it arrived. */
	private volatile String downloadingUri = "";
	/**
	 * Both fields are volatile because the main thread writes cancelled and reads downloadingUri,
	 * while the worker does the reverse.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A CANCEL is applied here on the main thread, because the worker thread is busy with the
	 * download it stops. It is still queued, so the worker's stopSelf accounting stays right, and
	 * onHandleIntent then skips it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Between downloads downloadingUri is "", so a CANCEL matches only a fetch in progress; a
		// CANCEL without the extra compares against null and never matches.
		if (CANCEL.equals(intent.getAction())
			&& downloadingUri.equals(intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI")))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * With OVERWRITE false an existing TO_PATH is reported as DOWNLOADED without fetching. A
	 * response whose content type is in UNACCEPTABLE_MIME_TYPES is an ERROR and is not kept.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL.equals(intent.getAction()))
			return;
		final String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", false);
		final File file = new File(toPath);
		// Existence alone counts, so a file left at TO_PATH is never checked for size or type.
		if (!intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.OVERWRITE", false) && file.exists())
		{
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}
		// Set before DOWNLOADING is broadcast, so a CANCEL sent in reply to that broadcast already
		// matches; cancelled is reset so that a CANCEL aimed at an earlier download does not stop
		// this one.
		downloadingUri = fromUri;
		cancelled = false;
		broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
		// The data goes to TO_PATH plus ".part", so the final path stays untouched until renameTo
		// succeeds.
		final File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.ACCEPT_HEADER"));
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenvivex.TirumalaVenkateswara.extra.UNACCEPTABLE_MIME_TYPES");
			// getContentType connects and reads the response headers, so the type check runs
			// before any body byte is read or any file is created; a response with no type header
			// passes.
			final String type = connection.getContentType();
			// The type is compared without parameters such as "; charset=utf-8".
			if (unacceptable != null && type != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				// The refused body is never read, and the finally block still disconnects.
				broadcast("ERROR", fromUri, toPath, autoplay, "Unacceptable content type " + type);
				return;
			}
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read, so a cancel takes effect after at most one
				// more 8192-byte buffer, or once a blocked read returns.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				// Both streams are closed before the temporary file is renamed or deleted.
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still discards the complete data.
			if (cancelled)
			{
				temp.delete();
				broadcast("CANCELLED", fromUri, toPath, autoplay, null);
			}
			else if (temp.renameTo(file))
				broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			else
			{
				temp.delete();
				broadcast("ERROR", fromUri, toPath, autoplay, "Could not store " + toPath);
			}
		}
		catch (IOException e)
		{
			// Reached on failures to connect, read, write or close; a malformed FROM_URI also
			// lands here, since MalformedURLException is an IOException.
			temp.delete();
			broadcast("ERROR", fromUri, toPath, autoplay, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
			// Cleared after every request, whatever its outcome, so a CANCEL that arrives between
			// downloads finds no match.
			downloadingUri = "";
		}
	}

	/**
	 * The package makes the broadcast reach AudioCacheService's not-exported receiver.
	 */
	private void broadcast(String result, String fromUri, String toPath, boolean autoplay, String errorMessage)
	{
		// Each outcome has its own action, such as the prefix followed by DOWNLOADED. Because the
		// intent carries the default category, a receiver's filter must list that category to
		// match.
		final Intent broadcast = new Intent("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", toPath);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", autoplay);
		// ERROR_MESSAGE is present only on ERROR broadcasts.
		if (errorMessage != null)
			broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}
}
