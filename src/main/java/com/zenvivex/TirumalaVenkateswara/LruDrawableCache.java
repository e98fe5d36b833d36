/*
 * Adapts Picasso's bitmap LruCache to DrawableCache, keying each entry by the id's decimal string.
 * put stores the drawable's bitmap, drawing any other kind of drawable into a new ARGB_8888
 * bitmap. get wraps the stored bitmap in a new BitmapDrawable built with the context's resources.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache
{
	/**
	 * Held weakly, so the cache does not keep the context alive; get returns null once the context
	 * is collected.
	 */
	private WeakReference<Context> contextRef = null;
	private final LruCache lruCache;

	public LruDrawableCache(Context context)
	{
		this.lruCache = new LruCache(context);
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public final Drawable get(int resId)
	{
		Bitmap bitmap = lruCache.get(Integer.toString(resId));
		Context context = null;
		Resources resources = null;

		if(contextRef != null)
		{
			context = contextRef.get();
		}

		if(context != null)
		{
			resources = context.getResources();
		}

		// Returns null on a miss, or when no resources are available even though the bitmap is
		// still cached.
		return(bitmap != null && resources != null
			? new BitmapDrawable(resources, bitmap)
			: null);
	}

	@Override
	public final void put(int resId, Drawable drawable)
	{
		Bitmap bitmap = null;

		if(drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		else
		{
			// A size that is zero or negative (a drawable with no intrinsic size reports -1) is
			// clamped to 1, so such a drawable becomes a 1x1 bitmap instead of failing bitmap
			// creation.
			int width = drawable.getIntrinsicWidth();

			if(width <= 0)
			{
				width = 1;
			}

			int height = drawable.getIntrinsicHeight();

			if(height <= 0)
			{
				height = 1;
			}

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Bounds must match the canvas, or the drawable would draw at its previous bounds.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		if(bitmap != null)
		{
			lruCache.set(Integer.toString(resId), bitmap);
		}
	}

	@Override
	public final boolean contains(int resId)
	{
		// Uses the same key format as get and put; id 42 becomes "42". The result can be true
		// while get still returns null because the context is gone.
		String key = Integer.toString(resId);
		Bitmap bitmap = lruCache.get(key);
		return(bitmap != null);
	}
}
