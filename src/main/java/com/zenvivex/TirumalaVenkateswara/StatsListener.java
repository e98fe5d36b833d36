/*
 * Callback the stats task uses to deliver its result on the main thread.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Receives a live stream's stats; StreamStats.empty() when they could not be fetched.
 */
interface StatsListener
{
	void onStatsLoaded(StreamStats stats);
}
