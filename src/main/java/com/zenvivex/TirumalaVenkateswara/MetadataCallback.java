/*
 * A single-method listener, so a lambda or an anonymous class can take the result.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Receives the tags a track info task read.
 */
interface MetadataCallback
{
	void onMetadataLoaded(Metadata metadata);
}
