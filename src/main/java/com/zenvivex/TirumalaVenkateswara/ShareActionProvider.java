package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's provider (named in the menu's actionProviderClass). a(String) sets the
 * share history file and a(Intent) the intent to share.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider
{
	public ShareActionProvider(Context context)
	{
		super(context);
	}

	final void a(String historyFile)
	{
		setShareHistoryFileName(historyFile);
	}

	final void a(Intent intent)
	{
		setShareIntent(intent);
	}
}
