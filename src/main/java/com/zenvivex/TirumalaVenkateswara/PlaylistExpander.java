/*
 * A builder for Playlist. Its fields start with defaults ("" strings, SEQUENTIAL and OFF), the
 * with and set methods change them and return this for chaining, and build() creates the Playlist
 * from them. state moves from PENDING to RUNNING to DONE inside build(). cancel() can be called
 * from another thread and only makes build() return null; the build itself still runs.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds playlists. With a context it builds the shell that is handed to the playlist manager (id,
 * modes, tag and the app's name, no tracks); with an id and a name the manager expands that shell
 * with the tracks of the resource arrays. A cancelled expander builds nothing.
 */
public final class PlaylistExpander
{
	/**
	 * Used only in build() to set the name; it stays null under the (id, name) constructor until
	 * withContext is called.
	 */
	private Context context;
	private String id = "";
	private String name = "";
	private String description = "";
	private String author = "";
	private String tag = "";
	/**
	 * Set to the current time only by the context constructor; the (id, name) constructor leaves
	 * it 0 unless setCreated is called.
	 */
	private long created;
	private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;


	private volatile FileState state = FileState.PENDING;
	private volatile boolean cancelled;

	public PlaylistExpander(Context context)
	{
		this.context = context;
		this.created = System.currentTimeMillis();
	}

	public PlaylistExpander(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander withId(String id)
	{
		this.id = id;
		return this;
	}

	public PlaylistExpander withContext(Context context)
	{
		this.context = context;
		return this;
	}

	/**
	 * AUTOMATIC is the only mode: the manager adds the tracks of the resource arrays.
	 */
	public PlaylistExpander withExpandMode(ExpandMode expandMode)
	{
		return this;
	}

	public PlaylistExpander withPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistExpander withRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistExpander withTag(String tag)
	{
		this.tag = tag;
		return this;
	}

	public PlaylistExpander setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public PlaylistExpander setCreated(long created)
	{
		this.created = created;
		return this;
	}

	public PlaylistExpander setAuthor(String author)
	{
		this.author = author;
		return this;
	}

	/**
	 * Starts the track list with the given tracks.
	 */
	public PlaylistExpander setTracks(List<AudioItem> tracks)
	{
		// Replaces the list rather than appending to it, so tracks added earlier by addTracks are
		// dropped.
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * Adds one track per file; the arrays run in parallel and a track's artwork is its index in
	 * them. The types are those of R.array.Audio41817_track_types.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		// files sets the count, and every other array must be at least as long, or
		// ArrayIndexOutOfBoundsException is thrown partway with some tracks already added. The
		// third file, for example, gets artwork 2.
		for(int i = 0; i < files.length; i++)
		{
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackSource.fromType(types[i]), i));
		}
		return this;
	}

	/**
	 * @return the playlist, or null once cancelled
	 */
	public Playlist build()
	{
		state = FileState.RUNNING;

		if(context != null)
		{
			// A context always replaces the name, even one given to the (id, name) constructor.
			name = context.getString(R.string.app_name);
		}

		// Playlist copies the tracks, so later addTracks calls on this expander do not change a
		// playlist already built.
		Playlist playlist = new Playlist(id, name, description, created, author, tag, tracks, playlistMode, repeatMode);

		state = FileState.DONE;

		// A cancel that arrives after this check is not seen, and state reads DONE even when null
		// is returned.
		return cancelled ? null : playlist;
	}

	public boolean isPending()
	{
		return state == FileState.PENDING;
	}

	public boolean isRunning()
	{
		return state == FileState.RUNNING;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		cancelled = true;
	}
}
