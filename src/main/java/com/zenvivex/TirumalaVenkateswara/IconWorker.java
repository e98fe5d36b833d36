/*
 * Drains the loader's request queue on a background thread while holding its own lock, so runs
 * started by separate load calls take turns. Each request is served from the cache when possible.
 * Otherwise the drawable is read from the loader's typed array, which is reloaded from the context
 * if its weak reference has been cleared. A newly read drawable goes into the cache, and a
 * delivery is posted to the loader's handler.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconWorker implements Runnable
{
	final IconLoader loader;

	IconWorker(IconLoader loader)
	{
		this.loader = loader;
	}

	@Override
	public final void run()
	{
		synchronized(this)
		{
			while(loader.queue.size() > 0)
			{
				// Takes from the front of the queue, so requests are served in the order load
				// queued them.
				LoadRequest request = loader.queue.remove(0);

				if(request != null)
				{
					// Deliver the cached drawable if we have it.
					if(loader.cache.contains(request.index) && loader.cache.get(request.index) != null)
					{
						// The delivery runs later on the handler's thread and reads the cache
						// again there.
						loader.handler.post(new CachedDelivery(this, request));
					}
					else
					{
						Context context = null;
						TypedArray typedArray = null;

						if(loader.contextRef != null)
						{
							context = loader.contextRef.get();
						}

						if(loader.typedArrayRef != null)
						{
							typedArray = loader.typedArrayRef.get();
						}

						// A collected array is obtained again from the context's resources; if the
						// context is also gone, the request is dropped without a callback.
						if(typedArray == null && context != null)
						{
							loader.reloadArray(context.getResources());

							if(loader.typedArrayRef != null)
							{
								typedArray = loader.typedArrayRef.get();
							}
						}

						if(context != null && typedArray != null)
						{
							Drawable drawable = null;
							int index = request.index;

							if(request != null)
							{
								// Sanity check the index.
								if	(	index >= 0x00000000
									&&	index < 0x00ffffff
									)
								{
									// An index at or beyond the array's length gets no callback;
									// for example, index 5 in a 5-entry array is skipped.
									if(index < typedArray.length())
									{
										try
										{
											drawable = typedArray.getDrawable(request.index);

											if(drawable != null)
											{
												// Cached before delivery, so a later request for the
												// same index takes the cached path.
												loader.cache.put(request.index, drawable);

												loader.handler.post(new DrawableDelivery(this, request, drawable));
											}
										}
										catch(Resources.NotFoundException nfe)
										{
											// Missing icons are skipped.
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
