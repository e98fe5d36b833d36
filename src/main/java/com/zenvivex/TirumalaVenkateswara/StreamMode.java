/*
 * Declares the single remote playback mode the preferences return.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * How remote tracks are played.
 */
public enum StreamMode
{
	STREAM
}
