// Base of the stand-ins for the outside ad services (not rebuilt here): a network that is never
// ready and shows no ad, like EmptyAdNetwork.
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("serial")
abstract class AbsentAdNetwork extends AdNetwork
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
		return(null);
	}

	@Override
	public final boolean loadAd(Activity activity, ViewGroup viewGroup, AdCallback callback)
	{
		return(false);
	}
}
