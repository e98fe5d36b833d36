/*
 * Dialog cancel handler that clears the activity's shared track-info state: it cancels and drops
 * the running task, then forgets the pending item.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog (dialog 3) cancels the running track info fetch, so its result
 * never arrives.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41817 activity;

	ProgressCancelListener(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if(activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			// Nulled so a later check of trackInfoTask finds no fetch running.
			activity.trackInfoTask = null;
		}

		// Cleared even when no task was running.
		activity.pendingTrackInfoItem = null;
	}
}
