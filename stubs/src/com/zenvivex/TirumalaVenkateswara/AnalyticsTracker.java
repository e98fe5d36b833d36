// Stand-in for the app's analytics service (not rebuilt here): each event is only written to the log.
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.util.Log;

/**
 * Debug-logs each event under one tag, adding the activity's local class name when one is given.
 */
final class AnalyticsTracker
{
	private static final String TAG = "AnalyticsTracker";

	private static void log(String event, Activity activity)
	{
		Log.d(TAG, activity == null ? event : event + " " + activity.getLocalClassName());
	}

	static void trackCreate(Activity activity)
	{
		log("create", activity);
	}

	static void trackStart(Activity activity)
	{
		log("start", activity);
	}

	static void trackResume(Activity activity)
	{
		log("resume", activity);
	}

	static void trackPause(Activity activity)
	{
		log("pause", activity);
	}

	static void trackStop()
	{
		log("stop", null);
	}

	static void trackDestroy(Activity activity)
	{
		log("destroy", activity);
	}

	static void trackRestart()
	{
		log("restart", null);
	}

	static void trackBackPressed(Activity activity)
	{
		log("back pressed", activity);
	}

	static void flushEvents()
	{
		log("flush", null);
	}
}
