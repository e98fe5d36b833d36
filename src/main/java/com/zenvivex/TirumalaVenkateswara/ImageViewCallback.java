/*
 * Sets a loaded drawable on an ImageView only while the view's tag is still the Integer given at
 * construction. A view that was re-tagged for another item therefore ignores loads that arrive
 * late.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewCallback implements DrawableCallback
{
	/**
	 * Soft reference, so a pending load does not keep the view alive; if the view is gone, the
	 * drawable is dropped.
	 */
	private final SoftReference<ImageView> viewRef;
	private final int tagId;

	public ImageViewCallback(ImageView view, int tagId)
	{
		this.viewRef = new SoftReference<ImageView>(view);
		this.tagId = tagId;
	}

	@Override
	public final void onDrawableLoaded(Drawable drawable)
	{
		ImageView view = viewRef.get();

		if(view != null)
		{
			Object tag = view.getTag();

			if(tag != null)
			{
				if((tag instanceof Integer))
				{
					if(((Integer)tag).intValue() == tagId)
					{
						// Clear the tag once the matching drawable has arrived.
						view.setTag(null);

						// Show the loaded drawable.
						view.setImageDrawable(drawable);
					}
				}
			}
		}
	}
}
