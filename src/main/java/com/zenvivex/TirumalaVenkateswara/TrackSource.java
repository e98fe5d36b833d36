/*
 * Maps track type strings to enum values and answers whether a source is live.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Where a track comes from, as named in R.array.Audio41817_track_types: an asset, a URL or a live
 * stream.
 */
public enum TrackSource
{
	ASSET, URL, LIVE;

	public boolean isLive()
	{
		return this == LIVE;
	}

	/**
	 * Maps "url" and "live"; anything else is an asset.
	 */
	public static TrackSource fromType(String type)
	{
		if("url".equals(type))
		{
			return URL;
		}
		// The match is case sensitive, so a null or unknown type, e.g. "URL" in capitals, becomes
		// ASSET.
		return "live".equals(type) ? LIVE : ASSET;
	}
}
