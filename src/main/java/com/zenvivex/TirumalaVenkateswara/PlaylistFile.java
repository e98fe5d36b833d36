/*
 * Moves a Playlist to and from a JSON document. write() serializes the playlist given to the
 * constructor into a DataOutputStream, and read() loads a file from the app's private files into
 * json, which the Playlist(PlaylistFile, Context) constructor then reads. Both sides use the same
 * key names. state follows a read from RUNNING to DONE or ERROR, and a cancel set from another
 * thread during the read stands.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A playlist kept as UTF-8 JSON in the app's files, with the time it was written. new
 * Playlist(file, context) gives back the playlist of a file that was read.
 */
public final class PlaylistFile
{
	/**
	 * Set by the manager around a write; cancelled by the manager from the main thread.
	 */
	public volatile FileState state = FileState.PENDING;

	/**
	 * When the file was written (ms since the epoch).
	 */
	public long timestamp;

	/**
	 * Set only by the one-argument constructor; write() reads from it and read() never touches it.
	 */
	private Playlist playlist;

	/**
	 * The document that was read.
	 */
	JSONObject json;

	public PlaylistFile()
	{
	}

	public PlaylistFile(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public boolean isCancelled()
	{
		return state == FileState.CANCELLED;
	}

	/**
	 * Reads the named file of the app's files. A file that is not JSON, or has no timestamp,
	 * throws IOException.
	 */
	public void read(Context context, String filename) throws FileNotFoundException, IOException
	{
		state = FileState.RUNNING;

		// A missing file throws FileNotFoundException here, before the try block, and state stays
		// RUNNING.
		InputStream in = context.openFileInput(filename);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole file is read into memory before it is parsed.
			for(int n = in.read(buffer); n != -1; n = in.read(buffer))
			{
				bytes.write(buffer, 0, n);
			}
			// Decoded as UTF-8 to match write(); a missing timestamp makes getLong throw
			// JSONException, which the catch block turns into an IOException.
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
		}
		catch(JSONException e)
		{
			state = FileState.ERROR;
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}

		// A cancel during the read stays.
		if(state == FileState.RUNNING)
		{
			state = FileState.DONE;
		}
	}

	/**
	 * Writes the playlist, stamped with the current time.
	 */
	public void write(DataOutputStream out) throws IOException
	{
		// Taken before serializing, so the stamp that is written equals the field afterwards.
		timestamp = System.currentTimeMillis();

		try
		{
			JSONArray tracks = new JSONArray();
			for(AudioItem item : playlist.getTracks())
			{
				// The type is the TrackSource name in lower case, taken with the root locale so
				// the text does not depend on the device's language.
				tracks.put(new JSONObject().put("path", item.getPath()).put("title", item.getTitle()).put("description", item.getDescription())
						.put("type", item.getSource().name().toLowerCase(Locale.ROOT)).put("artwork", item.getArtwork())
						.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
			}

			// order and state are not written, so a playlist read back starts unshuffled and
			// Stopped.
			JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId()).put("name", playlist.getName())
					.put("description", playlist.getDescription()).put("created", playlist.getCreated()).put("author", playlist.getAuthor())
					.put("tag", playlist.tag).put("playlistMode", playlist.getPlaylistMode().name()).put("repeatMode", playlist.getRepeatMode().name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);

			// Only the JSON bytes are written, with no length prefix, so a reader takes everything
			// up to the end of the file.
			out.write(json.toString().getBytes("UTF-8"));
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	}
}
