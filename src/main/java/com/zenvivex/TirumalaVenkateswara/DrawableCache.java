/*
 * Stores drawables under an int key; the icon worker uses icon array indices as the keys.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.graphics.drawable.Drawable;

public interface DrawableCache
{
	public Drawable get(int resId);
	public void put(int resId, Drawable drawable);
	public boolean contains(int resId);
}
