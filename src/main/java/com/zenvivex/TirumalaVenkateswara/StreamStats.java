/*
 * Immutable value holder: seven fields are set once in the constructor and read back through
 * getters, and empty() always returns the same all-zero instance.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * A live stream's stats as its server reported them. Status 0 means the stream is offline.
 */
final class StreamStats
{
	/**
	 * Created once at class load; its status of 0 reads as offline and its title is empty.
	 */
	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * Six int parameters come before the title, in the order status, current, unique, peak, max
	 * and bitrate, so a swapped argument still compiles; callers must keep this order.
	 */
	StreamStats(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one shared instance for stats that could not be had; listeners compare it by reference.
	 */
	static StreamStats empty()
	{
		return(EMPTY);
	}

	int getStatus()
	{
		return(status);
	}

	int getCurrentListeners()
	{
		return(currentListeners);
	}

	int getUniqueListeners()
	{
		return(uniqueListeners);
	}

	int getPeakListeners()
	{
		return(peakListeners);
	}

	int getMaxListeners()
	{
		return(maxListeners);
	}

	int getBitrate()
	{
		return(bitrate);
	}

	String getSongTitle()
	{
		return(songTitle);
	}
}
