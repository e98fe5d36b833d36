/*
 * Static helpers: getThemeId reads the manifest theme, applyActionBarTheme null-checks before
 * applyTheme sets the title, styleActionBar adjusts display flags, and handleMenuItem reports
 * every item as unhandled.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar helpers for the track list screen. The theme is the one the manifest gives the
 * application, and its title is the app's name.
 */
final class ThemeUtil
{
	static int getThemeId(Context context)
	{
		// Gives 0 when the manifest sets no theme for the application.
		return(context.getApplicationInfo().theme);
	}

	/**
	 * The style is a set of ActionBar.DISPLAY_* flags (see ActionBarStyler); homeAsUp adds the up
	 * arrow to them.
	 */
	static void styleActionBar(ActionBar actionBar, boolean homeAsUp, int style)
	{
		// The up flag is forced on or off and every other bit in style is kept; e.g. with homeAsUp
		// false, an up bit already present in style is still cleared.
		actionBar.setDisplayOptions(homeAsUp ? (style | ActionBar.DISPLAY_HOME_AS_UP) : (style & ~ActionBar.DISPLAY_HOME_AS_UP));
	}

	/**
	 * Shows the theme's title in the action bar.
	 */
	static void applyTheme(ActionBar actionBar, int themeId)
	{
		actionBar.setTitle(getThemeTitle(actionBar.getThemedContext(), themeId));
	}

	/**
	 * Applies the theme again when the screen starts. The screen may have no action bar.
	 */
	static void applyActionBarTheme(ActionBar actionBar, int themeId)
	{
		if(actionBar != null)
		{
			applyTheme(actionBar, themeId);
		}
	}

	/**
	 * themeId is not read, so every theme yields the app name.
	 */
	static String getThemeTitle(Context context, int themeId)
	{
		return(context.getString(R.string.app_name));
	}

	/**
	 * The app's menus hold no theme items, so no item is handled here.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item)
	{
		// Returning false leaves the activity to handle the item.
		return(false);
	}
}
