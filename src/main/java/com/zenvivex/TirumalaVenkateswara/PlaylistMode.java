/*
 * Declares the two play-order constants a playlist chooses between.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Play order of a playlist: as listed, or shuffled.
 */
public enum PlaylistMode
{
	SEQUENTIAL, SHUFFLE
}
