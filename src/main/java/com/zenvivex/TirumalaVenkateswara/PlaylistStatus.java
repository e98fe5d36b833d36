/*
 * Groups states by operation: loading, expanding and saving each have an in-progress and an error
 * value, and UNKNOWN covers the rest.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Status of the playlist manager's last operation, kept in its preferences by name.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
