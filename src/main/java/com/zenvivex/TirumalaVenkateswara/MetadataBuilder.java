/*
 * Mutable collector for tags that are read one at a time. Each setter overwrites the earlier
 * value, and build() passes all six fields to the Metadata constructor, which turns nulls into "".
 * The builder stays usable after build(), so later setters affect only later builds.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Collects tags one by one; unset or null tags become empty strings in the built Metadata.
 */
final class MetadataBuilder
{
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	void setTitle(String title)
	{
		this.title = title;
	}

	void setArtist(String artist)
	{
		this.artist = artist;
	}

	void setAlbum(String album)
	{
		this.album = album;
	}

	void setYear(String year)
	{
		this.year = year;
	}

	void setDuration(String duration)
	{
		this.duration = duration;
	}

	void setGenre(String genre)
	{
		this.genre = genre;
	}

	Metadata build()
	{
		return(new Metadata(title, artist, album, year, duration, genre));
	}
}
