/*
 * Returns the action bar display flags saved under the caller's key in one fixed private
 * preferences file.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Reads the action bar style stored under a key in the app's preferences: a set of
 * ActionBar.DISPLAY_* flags, by default the home icon and the title.
 */
final class ActionBarStyler
{
	private static final int DEFAULT_STYLE = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;

	int getStyle(Context context, String key)
	{
		// A key that was never stored yields the home-and-title default.
		return(context.getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", Context.MODE_PRIVATE).getInt(key, DEFAULT_STYLE));
	}
}
