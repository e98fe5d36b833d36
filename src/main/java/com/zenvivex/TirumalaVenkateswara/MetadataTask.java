/*
 * Reads tags from an asset file descriptor on a background thread and returns them to a
 * MetadataCallback on the UI thread. doInBackground passes the first parameter to loadMetadata.
 * loadMetadata opens the descriptor with a MediaMetadataRetriever, builds a Metadata through
 * readTags and releases the retriever in every case. A null descriptor or a failure yields
 * Metadata.empty(). Cancelling drops the listener, and onPostExecute delivers only when the task
 * was not cancelled.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask implements TrackInfoTask
{
	private MetadataCallback listener;

	public MetadataTask(MetadataCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * Builds the Metadata from the tags the retriever's data source holds.
	 */
	static Metadata readTags(MediaMetadataRetriever retriever)
	{
		MetadataBuilder metadataBuilder = new MetadataBuilder();
		metadataBuilder.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		// When the artist tag is missing, the album artist tag is used instead.
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

		if(artist == null)
		{
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}

		metadataBuilder.setArtist(artist);
		metadataBuilder.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		metadataBuilder.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		metadataBuilder.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		metadataBuilder.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		return(metadataBuilder.build());
	}

	private static Metadata loadMetadata(AssetFileDescriptor... params)
	{
		if(params[0] != null)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				AssetFileDescriptor assetFileDescriptor = params[0];

				// Reads only the descriptor's slice, from its start offset for its length, so an
				// asset stored inside a larger file is read correctly.
				retriever.setDataSource
					(	assetFileDescriptor.getFileDescriptor()
					,	assetFileDescriptor.getStartOffset()
					,	assetFileDescriptor.getLength()
					);

				return(readTags(retriever));
			}
			catch(java.lang.IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
			catch(RuntimeException re)
			{
				re.printStackTrace();
			}
			finally
			{
				try
				{
					// Runs on both success and failure; release is wrapped because it can throw
					// IOException.
					retriever.release();
				}
				catch(java.io.IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return(Metadata.empty());
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		// Only params[0] is read, and it must be an AssetFileDescriptor or the cast throws.
		return(loadMetadata((AssetFileDescriptor)params[0]));
	}

	@Override
	protected final void onPostExecute(Object metadata)
	{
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
		// After cancellation the listener is cleared, so no result reaches it.
		listener = null;
	}
}
