/*
 * Holds a playlist's identity fields, its tracks and the player's position among them, and travels
 * between components as a Parcelable. advance() and previous() move currentIndex through play
 * order: while isShuffled holds, positions map to track indexes through order, otherwise a
 * position is the index itself. order is kept across parceling but not in the JSON file, so a
 * playlist read back from PlaylistFile draws a fresh order when it is set to SHUFFLE. matches
 * compares only ids, and isEqualTo also compares the ordered track paths.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the play order (shuffled when SHUFFLE), the
 * repeat mode and the player's state. Built by PlaylistExpander or from a read PlaylistFile.
 */
public final class Playlist implements Parcelable
{
	/**
	 * The identity used by matches(); its part before the first '/' is the asset folder.
	 */
	private final String id;
	private final String name;
	private final String description;
	private final long created;
	private final String author;
	/**
	 * The name of the class that built the playlist; kept in the file, read by PlaylistFile.
	 */
	final String tag;
	/**
	 * A private copy of the list passed in, so later changes to the caller's list do not reach the
	 * playlist; getTracks still hands out this list itself.
	 */
	private final ArrayList<AudioItem> tracks;
	/**
	 * -1 means no track is selected; any other value is an index into tracks.
	 */
	private int currentIndex = -1;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	/**
	 * Replaced by the service's state when a playlist is handed to the service, and parceled by
	 * name.
	 */
	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * Track indexes in play order while shuffled; null until shuffle() is called.
	 */
	private int[] order;

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>()
	{
		@Override
		public Playlist createFromParcel(Parcel in)
		{
			// Reads the fields in exactly the order writeToParcel writes them. The mode names go
			// back through valueOf, and order comes back null when null was written.
			Playlist playlist = new Playlist(in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(), in.readString(),
					in.createTypedArrayList(AudioItem.CREATOR), PlaylistMode.valueOf(in.readString()), RepeatMode.valueOf(in.readString()));
			// Set directly, so selectIndex's range check is skipped and the parceled value is kept
			// as it is.
			playlist.currentIndex = in.readInt();
			playlist.state = PlaybackState.valueOf(in.readString());
			playlist.order = in.createIntArray();
			return playlist;
		}

		@Override
		public Playlist[] newArray(int size)
		{
			return new Playlist[size];
		}
	};

	Playlist(String id, String name, String description, long created, String author, String tag, List<AudioItem> tracks,
			PlaylistMode playlistMode, RepeatMode repeatMode)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.created = created;
		this.author = author;
		this.tag = tag;
		this.tracks = new ArrayList<AudioItem>(tracks);
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
	}

	/**
	 * The playlist of a file that was read; a file without a name takes the app's name.
	 */
	Playlist(PlaylistFile file, Context context)
	{
		// Missing strings become "" through optString, a missing created becomes 0, and missing
		// modes fall back to SEQUENTIAL and OFF; an unknown mode name makes valueOf throw
		// IllegalArgumentException.
		this(file.json.optString("id"), file.json.optString("name", context.getString(R.string.app_name)), file.json.optString("description"),
				file.json.optLong("created"), file.json.optString("author"), file.json.optString("tag"), new ArrayList<AudioItem>(),
				PlaylistMode.valueOf(file.json.optString("playlistMode", "SEQUENTIAL")), RepeatMode.valueOf(file.json.optString("repeatMode", "OFF")));

		// Tracks are added after this() because the delegated constructor copies the empty list it
		// is given.
		JSONArray items = file.json.optJSONArray("tracks");

		for(int i = 0; items != null && i < items.length(); i++)
		{
			// Each entry's keys mirror those that PlaylistFile.write puts; artwork defaults to 0
			// when it is absent.
			JSONObject item = items.optJSONObject(i);
			tracks.add(new AudioItem(item.optString("path"), item.optString("title"), item.optString("description"), TrackSource.fromType(item.optString("type")),
					item.optInt("artwork"), item.optString("artist"), item.optString("album"), item.optString("year")));
		}

		// Runs after the tracks are in place, so a saved index in range is restored, while a
		// missing or out-of-range index leaves currentIndex at -1.
		selectIndex(file.json.optInt("currentIndex", -1));
	}

	/**
	 * True when the app holds a playlist for the manager to expand and keep: the track arrays are
	 * not empty.
	 */
	public static boolean hasSavedPlaylist(Context context)
	{
		// Only the track file array is checked, so an empty Audio41817_track_files array gives
		// false.
		return context.getResources().getStringArray(R.array.Audio41817_track_files).length > 0;
	}

	/**
	 * Called before a playlist is compared with the service's; no selection is held outside the
	 * playlists, so there is nothing to reset.
	 */
	public static void resetSelection()
	{
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public long getCreated()
	{
		return created;
	}

	public String getAuthor()
	{
		return author;
	}

	public ArrayList<AudioItem> getTracks()
	{
		return tracks;
	}

	/**
	 * The asset folder of the tracks: the id up to its first '/', or "" without one.
	 */
	public String getFolder()
	{
		// For the id "music/list" this gives "music", and for "list" it gives "".
		int slash = id.indexOf('/');
		return slash != -1 ? id.substring(0, slash) : "";
	}

	public int getCount()
	{
		return tracks.size();
	}

	public boolean containsIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index)
	{
		// An out-of-range index, -1 included, gives null instead of throwing.
		return containsIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index)
	{
		return containsIndex(index) ? tracks.get(index).getPath() : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even while currentIndex itself is -1.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Makes the index current if it is in range.
	 */
	public boolean selectIndex(int index)
	{
		if(containsIndex(index))
		{
			currentIndex = index;
			return true;
		}
		return false;
	}

	/**
	 * Returns the first track that AudioItem.isSame accepts, or -1 if none does.
	 */
	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < tracks.size(); i++)
		{
			if(AudioItem.isSame(tracks.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfPath(String path)
	{
		for(int i = 0; i < tracks.size(); i++)
		{
			// Paths are compared as exact strings, and the first match wins when paths repeat.
			if(tracks.get(i).getPath().equals(path))
			{
				return i;
			}
		}
		return -1;
	}

	private boolean isShuffled()
	{
		// Evaluated at every step, so a track count that changed after shuffle() makes play order
		// fall back to track order until the next shuffle.
		return playlistMode == PlaylistMode.SHUFFLE && order != null && order.length == tracks.size();
	}

	/**
	 * The position of a track index in play order (-1 stays -1).
	 */
	private int positionOf(int index)
	{
		// A linear search of order: with order {2,0,1}, index 0 is at position 1. A current index
		// of -1 matches no position and is returned unchanged, so advance then starts at position
		// 0.
		for(int position = 0; isShuffled() && position < order.length; position++)
		{
			if(order[position] == index)
			{
				return position;
			}
		}
		return index;
	}

	/**
	 * Moves to the next track in play order and returns its index. MANUAL always wraps around;
	 * AUTOMATIC (a track's end) keeps the track for ONE_TRACK, wraps for ALL_TRACKS and returns -1
	 * after the last track for OFF, leaving the index unchanged. -1 for an empty playlist.
	 */
	public int advance(AdvanceMode mode)
	{
		if(tracks.isEmpty())
		{
			return -1;
		}
		// ONE_TRACK repeats only at a track's end, and only when a track is selected.
		if(mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
		{
			return currentIndex;
		}
		// Unshuffled, with 3 tracks and currentIndex 2, position becomes 3, which either wraps to
		// 0 or ends with -1. With order {2,0,1} and currentIndex 0, position 1 becomes 2 and the
		// next index is order[2] = 1.
		int position = positionOf(currentIndex) + 1;
		if(position >= tracks.size())
		{
			// Returning -1 here leaves currentIndex on the last track.
			if(mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
			{
				return -1;
			}
			position = 0;
		}
		currentIndex = isShuffled() ? order[position] : position;
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, wrapping, and returns its index (-1 when empty).
	 */
	public int previous()
	{
		if(tracks.isEmpty())
		{
			return -1;
		}
		// With no current track positionOf gives -1, so position becomes -2 and wraps to the last
		// position.
		int position = positionOf(currentIndex) - 1;
		if(position < 0)
		{
			position = tracks.size() - 1;
		}
		currentIndex = isShuffled() ? order[position] : position;
		return currentIndex;
	}

	/**
	 * Draws a new random play order, used while the mode is SHUFFLE.
	 */
	public void shuffle()
	{
		// Inside-out Fisher–Yates: slot i takes the value found at a random slot j in 0..i, then
		// slot j takes i, so every index appears exactly once.
		Random random = new Random();
		order = new int[tracks.size()];
		for(int i = 0; i < order.length; i++)
		{
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	public PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
		// A playlist read back from its file has no play order yet.
		if(playlistMode == PlaylistMode.SHUFFLE && order == null)
		{
			shuffle();
		}
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}

	public void setState(PlaybackState state)
	{
		this.state = state;
	}

	public PlaybackState getPlayerState()
	{
		return state;
	}

	/**
	 * Same playlist: same id.
	 */
	public boolean matches(Playlist other)
	{
		// Tracks play no part here; isEqualTo adds the track comparison.
		return other != null && id.equals(other.id);
	}

	/**
	 * Same track paths in the same order.
	 */
	public boolean hasSameTracks(Playlist other)
	{
		// Paths [a, b] against [b, a] differ; titles, artwork and modes are never compared.
		if(other == null || other.tracks.size() != tracks.size())
		{
			return false;
		}
		for(int i = 0; i < tracks.size(); i++)
		{
			if(!tracks.get(i).getPath().equals(other.tracks.get(i).getPath()))
			{
				return false;
			}
		}
		return true;
	}

	public boolean isEqualTo(Playlist other)
	{
		return matches(other) && hasSameTracks(other);
	}

	public boolean differsFrom(Playlist other)
	{
		return !isEqualTo(other);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order here is the format that createFromParcel reads, so a change on one side
		// must be made on the other; modes and state travel as enum names.
		out.writeString(id);
		out.writeString(name);
		out.writeString(description);
		out.writeLong(created);
		out.writeString(author);
		out.writeString(tag);
		out.writeTypedList(tracks);
		out.writeString(playlistMode.name());
		out.writeString(repeatMode.name());
		out.writeInt(currentIndex);
		out.writeString(state.name());
		// order can be null and is written as such, and createFromParcel then restores null.
		out.writeIntArray(order);
	}
}
