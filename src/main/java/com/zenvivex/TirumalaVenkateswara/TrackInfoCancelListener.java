/*
 * Dialog cancel handler that takes the same two steps as the OK listener.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: closes dialog 2 as its OK button does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41817 activity;

	TrackInfoCancelListener(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// removeDialog drops the cached dialog, so the next showDialog(2) builds it again from the
		// current fields.
		activity.removeDialog(2);
		activity.showingTrackInfo = false;
	}
}
