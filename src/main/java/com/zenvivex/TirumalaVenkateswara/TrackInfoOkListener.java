/*
 * OK button handler that removes dialog 2 and clears the activity's showingTrackInfo flag, the
 * same steps the cancel listener takes.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button: closes dialog 2.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Audio41817 activity;

	TrackInfoOkListener(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(2);
		activity.showingTrackInfo = false;
	}
}
