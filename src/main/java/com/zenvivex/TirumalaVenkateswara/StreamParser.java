/*
 * Turns one stats reply string into a StreamStats and, as a side effect, keeps the latest song
 * title on its metadata field.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Parses a stream server's stats page ("/7.html"): one line of comma separated values inside the
 * HTML body: current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title (the last field, which may itself hold commas). Missing values are 0 or an
 * empty title; a value that is not a number makes the whole reply unparsable.
 */
final class StreamParser
{
	/**
	 * The stream's own description; the stats page names only what is playing now.
	 */
	final StreamMetadata metadata = new StreamMetadata(this);

	/**
	 * Returns StreamStats.empty() for an unparsable reply.
	 */
	StreamStats parse(String reply)
	{
		// Strips every tag, then splits into at most 7 fields so commas in the title stay in field
		// 6, e.g. '<body>3,1,9,50,7,128,A, B</body>' gives the title 'A, B'.
		String[] fields = reply.replaceAll("<[^>]*>", "").trim().split(",", 7);

		try
		{
			// Set before the numbers are parsed, so a failed parse still leaves the new title on
			// metadata.
			metadata.nowPlaying = fields.length > 6 ? fields[6].trim() : "";
			// Arguments follow the constructor, not the field order: status is field 1, current 0,
			// unique 4, peak 2, max 3, bitrate 5; the reply above gives status 1 and 3 current
			// listeners.
			return(new StreamStats(number(fields, 1), number(fields, 0), number(fields, 4), number(fields, 2), number(fields, 3), number(fields, 5), metadata.nowPlaying));
		}
		catch(NumberFormatException nfe)
		{
			return(StreamStats.empty());
		}
	}

	private static int number(String[] fields, int index)
	{
		String text = fields.length > index ? fields[index].trim() : "";
		// parseInt throws for text such as '12a' or a value past int range, which parse turns into
		// empty stats.
		return(text.length() > 0 ? Integer.parseInt(text) : 0);
	}
}
