/*
 * Sets an image view's drawable from a resource id, resolved with no theme because null is passed
 * for it.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Image helpers for the screen's background.
 */
final class ImageUtil
{
	static void loadImage(ImageView imageView, Resources resources, int resId)
	{
		imageView.setImageDrawable(resources.getDrawable(resId, null));
	}
}
