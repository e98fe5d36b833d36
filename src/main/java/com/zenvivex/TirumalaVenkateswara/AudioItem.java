/*
 * Immutable description of one playlist track, passed between the screen and the service as a
 * Parcelable. The constructor turns every null string into an empty one, so getters and isSame can
 * call String methods directly. The source decides how the service opens the path: as an asset
 * inside the playlist folder, or as a URL. The parcel layout is the field order of writeToParcel,
 * which CREATOR reads back in the same order.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's path is its file name within the playlist's folder; URL and
 * live items carry a full URL. Strings are never null (empty instead).
 */
public final class AudioItem implements Parcelable
{
	private final String path;
	private final String title;
	private final String description;
	private final TrackSource source;
	private final int artwork;
	private final String artist;
	private final String album;
	private final String year;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the reads must keep writeToParcel's
			// order. A source name that is not a TrackSource constant throws.
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackSource.valueOf(in.readString()), in.readInt(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public AudioItem(String path, String title, String description, TrackSource source, int artwork)
	{
		// The short form leaves artist, album and year empty.
		this(path, title, description, source, artwork, null, null, null);
	}

	/**
	 * @param artwork
	 *            index into R.array.activity_000_icons
	 */
	public AudioItem(String path, String title, String description, TrackSource source, int artwork, String artist, String album, String year)
	{
		this.path = text(path);
		this.title = text(title);
		this.description = text(description);
		this.source = source;
		this.artwork = artwork;
		this.artist = text(artist);
		this.album = text(album);
		this.year = text(year);
	}

	private static String text(String s)
	{
		return s != null ? s : "";
	}

	public String getPath()
	{
		return path;
	}

	public boolean hasPath()
	{
		// Empty is the only "no path" value, since the constructor replaced any null.
		return path.length() > 0;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}

	public int getArtwork()
	{
		return artwork;
	}

	public TrackSource getSource()
	{
		return source;
	}

	public boolean isAsset()
	{
		return source == TrackSource.ASSET;
	}

	/**
	 * Only URL items are downloaded into the audio cache; live streams never end.
	 */
	public boolean isCacheable()
	{
		return source == TrackSource.URL;
	}

	/**
	 * True when both are null, or both have the same path and title.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if(a == null || b == null)
		{
			return a == b;
		}
		// Description, source and artwork are ignored, so two items with the same path and title
		// count as the same track.
		return a.path.equals(b.path) && a.title.equals(b.title);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(path);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeInt(artwork);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
