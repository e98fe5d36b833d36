/*
 * Runnable that hands a cached drawable to a load request's callback when the loader's handler
 * runs it.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.graphics.drawable.Drawable;

final class CachedDelivery implements Runnable
{
	final IconWorker worker;
	final LoadRequest request;

	CachedDelivery(IconWorker worker, LoadRequest request)
	{
		this.worker = worker;
		this.request = request;
	}

	@Override
	public final void run()
	{
		DrawableCallback callback = request.callback;

		if(callback != null)
		{
			// Reads the cache again at delivery time and skips the callback if the entry is gone
			// by then.
			Drawable drawable = worker.loader.cache.get(request.index);

			if(drawable != null)
			{
				callback.onDrawableLoaded(drawable);
			}
		}
	}
}
