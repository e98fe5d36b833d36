/*
 * A Runnable that removes dialog 3 and shows the error_track_info_no_track toast; it keeps the
 * activity so it can be posted and run later.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.widget.Toast;

/**
 * The progress dialog was shown with no track to fetch info for: ends it and tells the user.
 */
final class NoItemRunnable implements Runnable
{
	final Audio41817 activity;

	NoItemRunnable(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_track_info_no_track, Toast.LENGTH_LONG).show();
	}
}
