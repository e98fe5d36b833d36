/*
 * Base class for one ad network. A subclass reports whether it is ready, supplies its layout and
 * ad view ids, binds the inflated view, initializes against an activity and loads an ad into a
 * view group. It reports the load result through an AdCallback and stays Serializable.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * One ad network. AdFallbackManager marks a network chosen as a fallback (isFallback) and sets
 * itself as its listener. The activity callbacks do nothing unless a network needs them.
 */
@SuppressWarnings("serial")
public abstract class AdNetwork implements Serializable
{
	/**
	 * Null until it is assigned; this class never reads it itself.
	 */
	AdFallbackListener fallbackListener;
	boolean isFallback;

	protected abstract boolean isReady();

	protected abstract int getLayoutId();

	protected abstract int getAdViewId();

	protected abstract boolean bindAdView(View view);

	public abstract boolean initialize(Activity activity);

	public abstract View createAdView(LayoutInflater inflater);

	public abstract boolean loadAd(Activity activity, ViewGroup viewGroup, AdCallback callback);

	public void onActivityCreate(Activity activity)
	{
	}

	public void onActivityStart(Activity activity)
	{
	}

	public void onActivityResume(Activity activity)
	{
	}
}
