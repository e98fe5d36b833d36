/*
 * Looks up a network's ad view by id inside its wrapper, giving null when no child has that id.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.view.View;

/**
 * Finds a network's ad view inside its wrapper. An id of 0 matches no view.
 */
final class AdViewUtil
{
	static View findAdView(View adWrapper, int id)
	{
		return(adWrapper.findViewById(id));
	}
}
