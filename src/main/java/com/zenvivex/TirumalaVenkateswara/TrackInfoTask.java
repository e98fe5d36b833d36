/*
 * Lets the activity hold either fetch task type behind one cancel method.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * A running track info fetch that the screen can cancel. AsyncTask's own cancel satisfies it.
 */
interface TrackInfoTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
