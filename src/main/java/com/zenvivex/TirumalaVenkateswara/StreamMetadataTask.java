/*
 * AsyncTask worker: doInBackground resolves the stats URL, reads the reply into one string and
 * hands it to StreamParser, then onPostExecute passes the result to the listener on the main
 * thread. Cancelling both nulls the listener and is checked again in onPostExecute, so a late
 * result is dropped.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's stats off the main thread from the stream's own server: the stats page
 * "/7.html" at the root of the stream URL's host and port. The listener gets StreamStats.empty()
 * when the server cannot be reached or its reply cannot be parsed, and nothing once the task was
 * cancelled.
 */
public final class StreamMetadataTask extends AsyncTask implements TrackInfoTask
{
	private StatsListener listener;

	public StreamMetadataTask(StatsListener listener)
	{
		this.listener = listener;
	}

	/**
	 * params[0] is the stream URL.
	 */
	@Override
	protected final Object doInBackground(Object... params)
	{
		try
		{
			// Resolving an absolute path against the stream URL keeps its scheme, host and port
			// and replaces its path and query, e.g. a stream on port 8000 at /live resolves to
			// /7.html on port 8000.
			URL url = new URL(new URL((String)params[0]), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder reply = new StringBuilder();
				String line;

				// readLine drops line breaks, so the lines are joined with nothing between them.
				while((line = reader.readLine()) != null)
				{
					reply.append(line);
				}

				return(new StreamParser().parse(reply.toString()));
			}
			finally
			{
				// Disconnects even when reading or parsing throws.
				connection.disconnect();
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

		// Reached only after an IOException, such as a malformed stream URL or a failed
		// connection.
		return(StreamStats.empty());
	}

	@Override
	protected final void onPostExecute(Object stats)
	{
		// A cancelled task delivers nothing.
		if(!isCancelled())
		{
			if(listener != null)
			{
				listener.onStatsLoaded((StreamStats)stats);
			}
		}
	}

	@Override
	protected final void onCancelled()
	{
		listener = null;
	}
}
