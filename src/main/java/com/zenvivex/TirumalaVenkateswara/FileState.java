/*
 * Lifecycle values shared by PlaylistFile reads and PlaylistExpander builds, which move from
 * PENDING through RUNNING to DONE.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * State of a playlist file read or write, or of an expansion.
 */
public enum FileState
{
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
