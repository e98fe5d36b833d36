/*
 * A fallback ad network uses this to reset the fallback order or to hand over to the next network
 * for a wrapper view.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.view.View;

/**
 * Told by a fallback network to start over or to try the next network in the given wrapper.
 */
interface AdFallbackListener
{
	void resetFallbackIndex();

	void startNextFallback(View adWrapper);
}
