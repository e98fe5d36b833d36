/*
 * Tells Playlist.advance whether a skip or the end of a track caused the call.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Why a playlist advances: the next button (MANUAL) or the end of a track (AUTOMATIC).
 */
public enum AdvanceMode
{
	MANUAL, AUTOMATIC
}
