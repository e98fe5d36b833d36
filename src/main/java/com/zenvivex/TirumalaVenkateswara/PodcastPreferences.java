/*
 * Answers stream mode queries with a fixed value, so the context argument is never read.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;

/**
 * Playback preferences. Streaming is the only stream mode.
 */
final class PodcastPreferences
{
	static StreamMode getStreamMode(Context context)
	{
		return(StreamMode.STREAM);
	}
}
