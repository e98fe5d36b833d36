/*
 * Immutable holder of six tag strings, built directly or through MetadataBuilder. The constructor
 * maps each null to "", so callers can use the getters without null checks. EMPTY is created once
 * from all nulls and returned by every call to empty(), so each of its tags reads as "".
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * A track's tags. A missing tag is an empty string, never null.
 */
final class Metadata
{
	private static final Metadata EMPTY = new Metadata(null, null, null, null, null, null);

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	/**
	 * Year and duration are kept as the text given, never parsed into numbers.
	 */
	Metadata(String title, String artist, String album, String year, String duration, String genre)
	{
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
		this.duration = duration != null ? duration : "";
		this.genre = genre != null ? genre : "";
	}

	/**
	 * The one shared instance with no tags.
	 */
	static Metadata empty()
	{
		return(EMPTY);
	}

	String getTitle()
	{
		return(title);
	}

	String getArtist()
	{
		return(artist);
	}

	String getAlbum()
	{
		return(album);
	}

	String getYear()
	{
		return(year);
	}

	String getDuration()
	{
		return(duration);
	}

	String getGenre()
	{
		return(genre);
	}
}
