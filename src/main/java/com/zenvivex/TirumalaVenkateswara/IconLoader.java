package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("javadoc")
public final class IconLoader
{
	final DrawableCache cache;
	final ArrayList<LoadRequest> queue;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so posted deliveries run on
	 * that thread and it must have a Looper.
	 */
	final Handler handler = new Handler();
	final IconWorker worker = new IconWorker(this);

	WeakReference<Context> contextRef = null;
	WeakReference<TypedArray> typedArrayRef = null;

	private int iconArrayId = 0;

	/**
	 * The worker runs on its own thread and drains the queue.
	 */
	Thread thread = new Thread(worker);

	IconLoader(DrawableCache cache, Context context)
	{
		this.cache = cache;
		this.queue = new ArrayList<LoadRequest>();

		this.iconArrayId = R.array.activity_000_icons;

		contextRef = new WeakReference<Context>(context);

		Resources resources = context.getResources();

		if(resources != null)
		{
			// The array is held only weakly and may be cleared; the worker then reloads it through
			// reloadArray.
			typedArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconArrayId));
		}
	}

	/**
	 * Queues the icon at the index of the icon array for the callback and starts a worker thread
	 * to drain the queue. The worker drains under its own lock, so runs follow one another.
	 */
	void load(int index, DrawableCallback callback)
	{
		LoadRequest request = new LoadRequest(this);
		request.index = index;
		request.callback = callback;

		synchronized(worker)
		{
			queue.add(request);
		}

		thread = new Thread(worker);
		thread.start();
	}

	/**
	 * Recycles the array only if it is still reachable.
	 */
	public final void recycleArray()
	{
		if(typedArrayRef != null)
		{
			TypedArray typedArray = typedArrayRef.get();
	
			if(typedArray != null)
			{
				typedArray.recycle();
			}
		}
	}

	/**
	 * The old array is recycled first. Null resources leave the previous reference in place.
	 */
	public final void reloadArray(Resources resources)
	{
		recycleArray();

		if(resources != null)
		{
			typedArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconArrayId));
		}
	}
}
