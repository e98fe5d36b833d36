package com.zenvivex.TirumalaVenkateswara;

import android.view.View;

/**
 * Blinks the current time view. blinkShowsTime is the phase: true shows the view, false hides it.
 */
final class BlinkRunnable implements Runnable
{
	final Audio41817 activity;

	BlinkRunnable(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if(activity.currentTimeView != null)
		{
			// Toggle the view's visibility on each run.
			if(activity.blinkShowsTime)
			{
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// Flipped after use, so the next run shows the opposite state.
			activity.blinkShowsTime = !activity.blinkShowsTime;
		}
	}
}
