/*
 * A Runnable that keeps the activity and the failed item, so the error can be reported on whatever
 * thread runs it. run() removes dialog 3 and formats error_track_info_unreadable with the item's
 * title.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.widget.Toast;

/**
 * The track's asset could not be opened: ends the progress dialog and tells the user.
 */
final class IoErrorRunnable implements Runnable
{
	final Audio41817 activity;
	final AudioItem item;

	IoErrorRunnable(Audio41817 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, activity.getString(R.string.error_track_info_unreadable, item.getTitle()), Toast.LENGTH_LONG).show();
	}
}
