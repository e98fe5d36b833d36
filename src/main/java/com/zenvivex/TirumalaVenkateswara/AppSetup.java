/*
 * A single start-up hook that passes the activity's creation on to AdFallbackManager.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;

/**
 * Start-up work for the first screen: the ad networks hear that the activity was created.
 */
final class AppSetup
{
	static void initialize(Activity activity)
	{
		AdFallbackManager.onActivityCreate(activity);
	}
}
