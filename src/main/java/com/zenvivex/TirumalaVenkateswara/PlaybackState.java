/*
 * Player states written with name() and read back with valueOf, so renaming a constant changes the
 * strings that are sent and read.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * State of the player; the names travel as strings in the STATE extra.
 */
public enum PlaybackState
{
	Stopped, Preparing, Paused, Playing
}
