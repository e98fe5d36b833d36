/*
 * Status values that the cache's listener receives for each track URL and that are passed on in
 * STATUS_CHANGE broadcasts.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Cache status of one remote track.
 */
public enum ItemStatus
{
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
