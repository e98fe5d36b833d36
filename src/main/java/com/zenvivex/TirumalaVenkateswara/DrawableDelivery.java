/*
 * Runnable that the icon worker posts to the loader's handler to pass a freshly loaded drawable to
 * the request's callback; it does nothing if the callback is null.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable
{
	final IconWorker worker;
	final LoadRequest request;
	final Drawable drawable;

	DrawableDelivery(IconWorker worker, LoadRequest request, Drawable drawable)
	{
		this.worker = worker;
		this.request = request;
		this.drawable = drawable;
	}

	@Override
	public final void run()
	{
		if(request.callback != null)
		{
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
