/*
 * A plain mutable record whose package-visible fields AudioCacheMap edits in place; the defaults
 * mean nothing is known about the URL yet.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * One URL's entry in the audio cache map: its status, the path of its file, its size and whether
 * the file was downloaded.
 */
public class CacheItem
{
	ItemStatus status = ItemStatus.NONE;
	String path = "";
	int size;
	boolean downloaded;

	/** A new item as answered for an unknown URL: NONE, no path, size 0, not downloaded. */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
