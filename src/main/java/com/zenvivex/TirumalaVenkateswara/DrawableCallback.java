/*
 * Receives a drawable; the icon loader's delivery runnables call it through the loader's handler.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.graphics.drawable.Drawable;

public interface DrawableCallback
{
	public void onDrawableLoaded(Drawable drawable);
}
