/*
 * Builds a simple alert dialog titled with the app name; its OK button has no listener and only
 * dismisses it.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the track list screen: a plain dialog titled with the app's name.
 */
final class DialogFactory
{
	static Dialog createDialog(Activity activity)
	{
		return(new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setPositiveButton(android.R.string.ok, null)
			.create());
	}
}
