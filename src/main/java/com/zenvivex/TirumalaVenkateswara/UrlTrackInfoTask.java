/*
 * AsyncTask that opens the URL with MediaMetadataRetriever, reads tags through
 * MetadataTask.readTags and releases the retriever, then delivers the result on the main thread.
 * onCancelled nulls the callback and onPostExecute also checks isCancelled, so a cancelled fetch
 * reaches no one.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads tags from a track's URL off the main thread and hands the Metadata to the callback unless
 * the task was cancelled. A URL that cannot be read yields Metadata.empty().
 */
public final class UrlTrackInfoTask extends AsyncTask implements TrackInfoTask
{
	private MetadataCallback listener;

	public UrlTrackInfoTask(MetadataCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * params[0] is the track's URL.
	 */
	@Override
	protected final Object doInBackground(Object... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			try
			{
				// Uses an empty header map; a URL that cannot be opened makes setDataSource throw
				// a RuntimeException, which the catch below takes.
				retriever.setDataSource((String)params[0], new HashMap<String, String>());

				return(MetadataTask.readTags(retriever));
			}
			finally
			{
				// Released on every path; release itself may throw IOException.
				retriever.release();
			}
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
		}

		// Reached after any IOException or RuntimeException; a release that throws discards tags
		// already read.
		return(Metadata.empty());
	}

	@Override
	protected final void onPostExecute(Object metadata)
	{
		// A cancelled task delivers nothing.
		if(!isCancelled())
		{
			if(listener != null)
			{
				listener.onMetadataLoaded((Metadata)metadata);
			}
		}
	}

	@Override
	protected final void onCancelled()
	{
		listener = null;
	}
}
