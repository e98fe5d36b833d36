/*
 * Converts a millisecond count into an m:ss label.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Formats a time in milliseconds as minutes and two-digit seconds, e.g. "1:05". Minutes are not
 * wrapped into hours.
 */
final class TimeFormatter
{
	static String format(int millis)
	{
		// e.g. 3725000 ms is 3725 s, 3725 % 60 = 5 seconds and 62 whole minutes, giving 62:05.
		int seconds = millis / 1000 % 60;
		return millis / 60000 + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
