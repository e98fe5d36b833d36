package com.zenvivex.TirumalaVenkateswara;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder for stream fields, all starting as empty strings and an empty list, linked to the
 * parser given at construction.
 */
final class StreamMetadata
{
	final StreamParser parser;

	String title;
	String genre;
	String url;
	String nowPlaying;
	List entries;

	StreamMetadata(StreamParser parser)
	{
		this.parser = parser;
		this.title = "";
		this.genre = "";
		this.url = "";
		this.nowPlaying = "";
		this.entries = new ArrayList();
	}
}
