/*
 * The contract that both the map and the service meet, so callers can query and update cache
 * entries whether they hold the map directly or go through the service. Every call is keyed by the
 * audio URL; in the map's implementation, only setStatus reaches the listener.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Queries and setters of the audio cache, keyed by the URL of the audio file. AudioCacheMap holds
 * the entries and AudioCacheService passes these calls on to its map.
 */
public interface CacheApi
{
	boolean hasItem(String audioFileUrl);

	/** True when the item's file was downloaded and not deleted since. */
	boolean isCached(String audioFileUrl);

	CacheItem getItem(String audioFileUrl);

	ItemStatus getStatus(String audioFileUrl);

	String getFileName(String audioFileUrl);

	String getFilePath(String audioFileUrl);

	/** The path a download of this URL is stored at, under getCacheDirectory(). */
	String createFilePath(String audioFileUrl);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setDownloaded(String audioFileUrl, boolean downloaded);

	void setFilePath(String audioFileUrl, String filePath);

	void setStatus(String audioFileUrl, ItemStatus status);

	void setItemSize(String audioFileUrl, int itemSize);

	void setItemSizeAndStatus(String audioFileUrl, int itemSize, ItemStatus status);
}
