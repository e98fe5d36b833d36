/*
 * The single callback that AudioCacheMap fires only when a status actually changes.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Told by the audio cache map when the status of an item changes.
 */
public interface CacheListener
{
	void onStatusChanged(String audioFileUrl, ItemStatus status);
}
