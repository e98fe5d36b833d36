/*
 * A network uses this pair to report whether a single ad load succeeded or failed.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Told by a network whether the ad it was asked to load arrived.
 */
interface AdCallback
{
	void onAdLoaded();

	void onAdFailed();
}
