/*
 * Posted runnable that reads the scroll offset from the activity when it runs, not when it is
 * built.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog to the activity's saved offset, trackInfoScrollY.
 */
final class ScrollRunnable implements Runnable
{
	final Audio41817 activity;
	final ScrollView scrollView;

	ScrollRunnable(Audio41817 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		// x stays 0; only the vertical offset is restored.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
