/*
 * Declares the three end-of-track behaviours the player chooses between.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * What happens at a track's end: stop after the last track, repeat the track, or repeat the list.
 */
public enum RepeatMode
{
	OFF, ONE_TRACK, ALL_TRACKS
}
