/*
 * Keeps one static instance field per ad network and forwards the activity's create, start and
 * resume calls to each network that is set, skipping null ones. As the fallback listener it tracks
 * a static fallbackIndex. resetFallbackIndex sets the index back to zero. startNextFallback
 * advances the index and searches for the next network to use; a chosen network is flagged as a
 * fallback, wired back to this listener and bound to the ad view found inside the given wrapper.
 * Because all of this state is static, every instance of the class shares the same networks and
 * the same index.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Activity;
import android.view.View;

@SuppressWarnings("null")
public final class AdFallbackManager implements AdFallbackListener
{
	/**
	 * Each network field holds null until it is assigned; the lifecycle forwarders check each one
	 * before calling it.
	 */
	private static AdBuddizNetwork adBuddizNetwork = null;
	private static InMobiNetwork inMobiNetwork = null;
	private static InMobiAltNetwork inMobiAltNetwork = null;
	private static MobPartnerNetwork mobPartnerNetwork = null;
	private static TapitNetwork tapitNetwork = null;
	private static LeadBoltNetwork leadBoltNetwork = null;
	private static AppLovinNetwork appLovinNetwork = null;
	private static NexageNetwork nexageNetwork = null;
	private static SmaatoNetwork smaatoNetwork = null;
	private static EmptyAdNetwork emptyNetwork = null;
	private static YumeNetwork yumeNetwork = null;
	private static ExtraAdNetwork extraNetwork = null;

	/**
	 * Position in the fallback sequence. resetFallbackIndex sets it to 0, and startNextFallback
	 * adds one before searching, so the first search after a reset starts at 1.
	 */
	private static int fallbackIndex = 0;

	private final static boolean debugLogging = false;
	private final static boolean debugTracing = false;

	private static int networkIdC = -1;
	private static int networkIdD = -1;
	private static int networkIdE = -1;
	private static int networkIdF = -1;
	private static int networkIdG = -1;
	private static int networkIdH = 0;
	private static int networkIdI = -1;
	private static int networkIdJ = -1;
	private static int networkIdK = -1;
	private static int networkIdL = -1;
	private static int networkIdM = -1;
	private static int networkIdN = -1;
	private static int networkIdO = -1;
	private static int networkIdP = -1;
	private static int networkIdQ = -1;
	private static int networkIdR = -1;
	private static int networkIdS = -1;
	private static int networkIdT = -1;
	private static int networkIdU = -1;
	private static int networkIdV = -1;
	private static int networkIdW = -1;
	private static int networkIdX = -1;
	private static int networkIdY = -1;
	private static int networkIdZ = -1;
	private static boolean networkEnabledA = false;

	/**
	 * With debugLogging false this is Math.max(0, 7) = 7, the highest index the fallback search
	 * tries.
	 */
	private static final int maxFallbackIndex = Math.max((debugLogging ? 1 : 0), 7);

	/**
	 * Calls each existing network in the fixed order of the fields. The start and resume
	 * forwarders below use the same order and the same null checks.
	 */
	static final void onActivityCreate(Activity activity)
	{
		if(adBuddizNetwork != null)
		{
			adBuddizNetwork.onActivityCreate(activity);
		}

		if(inMobiNetwork != null)
		{
			inMobiNetwork.onActivityCreate(activity);
		}

		if(inMobiAltNetwork != null)
		{
			inMobiAltNetwork.onActivityCreate(activity);
		}

		if(mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityCreate(activity);
		}

		if(tapitNetwork != null)
		{
			tapitNetwork.onActivityCreate(activity);
		}

		if(leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityCreate(activity);
		}

		if(appLovinNetwork != null)
		{
			appLovinNetwork.onActivityCreate(activity);
		}

		if(nexageNetwork != null)
		{
			nexageNetwork.onActivityCreate(activity);
		}

		if(smaatoNetwork != null)
		{
			smaatoNetwork.onActivityCreate(activity);
		}

		if(emptyNetwork != null)
		{
			emptyNetwork.onActivityCreate(activity);
		}

		if(yumeNetwork != null)
		{
			yumeNetwork.onActivityCreate(activity);
		}

		if(extraNetwork != null)
		{
			extraNetwork.onActivityCreate(activity);
		}
	}

	static final void peekNetworks()
	{
	}

	/**
	 * Same order and null checks as onActivityCreate, forwarding the start call.
	 */
	static final void onActivityStart(Activity activity)
	{
		if(adBuddizNetwork != null)
		{
			adBuddizNetwork.onActivityStart(activity);
		}

		if(inMobiNetwork != null)
		{
			inMobiNetwork.onActivityStart(activity);
		}

		if(inMobiAltNetwork != null)
		{
			inMobiAltNetwork.onActivityStart(activity);
		}

		if(mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityStart(activity);
		}

		if(tapitNetwork != null)
		{
			tapitNetwork.onActivityStart(activity);
		}

		if(leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityStart(activity);
		}

		if(appLovinNetwork != null)
		{
			appLovinNetwork.onActivityStart(activity);
		}

		if(nexageNetwork != null)
		{
			nexageNetwork.onActivityStart(activity);
		}

		if(smaatoNetwork != null)
		{
			smaatoNetwork.onActivityStart(activity);
		}

		if(emptyNetwork != null)
		{
			emptyNetwork.onActivityStart(activity);
		}

		if(yumeNetwork != null)
		{
			yumeNetwork.onActivityStart(activity);
		}

		if(extraNetwork != null)
		{
			extraNetwork.onActivityStart(activity);
		}
	}

	static final void reset()
	{
	}

	/**
	 * Same order and null checks as onActivityCreate, forwarding the resume call.
	 */
	static final void onActivityResume(Activity activity)
	{
		if(adBuddizNetwork != null)
		{
			adBuddizNetwork.onActivityResume(activity);
		}

		if(inMobiNetwork != null)
		{
			inMobiNetwork.onActivityResume(activity);
		}

		if(inMobiAltNetwork != null)
		{
			inMobiAltNetwork.onActivityResume(activity);
		}

		if(mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityResume(activity);
		}

		if(tapitNetwork != null)
		{
			tapitNetwork.onActivityResume(activity);
		}

		if(leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityResume(activity);
		}

		if(appLovinNetwork != null)
		{
			appLovinNetwork.onActivityResume(activity);
		}

		if(nexageNetwork != null)
		{
			nexageNetwork.onActivityResume(activity);
		}

		if(smaatoNetwork != null)
		{
			smaatoNetwork.onActivityResume(activity);
		}

		if(emptyNetwork != null)
		{
			emptyNetwork.onActivityResume(activity);
		}

		if(yumeNetwork != null)
		{
			yumeNetwork.onActivityResume(activity);
		}

		if(extraNetwork != null)
		{
			extraNetwork.onActivityResume(activity);
		}
	}

    /**
     * Makes the next startNextFallback search from index 1 again.
     */
    @Override
    public final void resetFallbackIndex()
    {
        fallbackIndex = 0;
    }

    /**
     * With a null adWrapper the method returns at once and leaves fallbackIndex unchanged.
     */
    @Override
    public final void startNextFallback(View adWrapper)
    {
        if(adWrapper != null)
        {
            // The stored index moves forward before the search, so it advances even when no
            // network is found.
            int i = fallbackIndex + 1;
            fallbackIndex = i;
            AdNetwork adNetwork;

            // Scans upward from i until a network is picked or i passes maxFallbackIndex. With
            // debugLogging false every pass takes the continue branch: for fallbackIndex 0 the
            // scan walks i = 1 to 7, reaches 8 > 7 and leaves adNetwork null.
            while(true)
            {
                if(i > maxFallbackIndex)
                {
                    adNetwork = null;
                    break;
                }

                if(!debugLogging || i != -1)
                {
                    i++;
                    continue;
                }

                // The LeadBolt network is created on first use and kept in its static field, where
                // the lifecycle forwarders also reach it.
                if(leadBoltNetwork == null)
                {
                    leadBoltNetwork = new LeadBoltNetwork();
                }
                adNetwork = leadBoltNetwork;
                break;
            }

            if(adNetwork != null)
            {
                // Sends the chosen network's fallback callbacks to this manager and marks the
                // network as a fallback before it is bound.
                adNetwork.fallbackListener = this;
                adNetwork.isFallback = true;
            }

            if(adNetwork != null)
            {
                // Finds the network's own ad view id inside the wrapper; the network is bound only
                // when that view exists.
                View adView = AdViewUtil.findAdView(adWrapper, adNetwork.getAdViewId());

                if(adView != null)
                {
                    adNetwork.bindAdView(adView);
                }
            }
        }
    }
}
