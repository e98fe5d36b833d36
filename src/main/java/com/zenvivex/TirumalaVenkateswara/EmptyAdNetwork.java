/*
 * Ad network that never shows anything: it reports not ready, returns 0 for its layout and view
 * ids, fails initialize, bind and load, and creates no view.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("serial")
public class EmptyAdNetwork extends AdNetwork
{
	@Override
	protected final boolean isReady()
	{
		return(false);
	}

	@Override
	protected final int getLayoutId()
	{
		return(0);
	}

	@Override
	protected final int getAdViewId()
	{
		return(0);
	}

	@Override
	protected final boolean bindAdView(View view)
	{
		return(false);
	}

	@Override
	public final boolean initialize(Activity activity)
	{
		return(false);
	}

	@Override
	public final View createAdView(LayoutInflater inflater)
	{
		// Returns null, so a caller that inflates through this network gets no view to add.
		return(null);
	}

	@Override
	public final boolean loadAd(Activity activity, ViewGroup viewGroup, AdCallback callback)
	{
		return(false);
	}
}
