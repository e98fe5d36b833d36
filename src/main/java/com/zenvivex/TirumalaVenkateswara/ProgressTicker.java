/*
 * Wraps a runnable so each run reposts the wrapper on the handler after periodMillis, forming a
 * loop that ends at the first tick after running is cleared.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.os.Handler;

/**
 * Runs a runnable every periodMillis while running is set. Callers post tickRunnable and set
 * running to start it, and remove it and clear running to stop it.
 */
final class ProgressTicker
{
	/**
	 * Handler() binds to the looper of the thread that builds the ticker, so ticks run there.
	 */
	final Handler handler = new Handler();
	final Runnable tickRunnable;
	boolean running;
	long periodMillis = 500;

	ProgressTicker(final Runnable runnable)
	{
		tickRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				// Checked after the run, so clearing running inside the wrapped runnable also
				// stops the loop.
				if(running)
				{
					handler.postDelayed(this, periodMillis);
				}
			}
		};
	}
}
