/*
 * Runnable that starts an animation on a view when it runs, provided the view and the animation
 * still exist.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	/**
	 * The view is held weakly, so a pending post does not keep it alive; once the view is
	 * collected, run does nothing.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation)
	{
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run()
	{
		View view = viewRef.get();

		if(view != null)
		{
			// Only animate views that are still shown.
			if(animation != null && view.getVisibility() != View.GONE)
			{
				view.startAnimation(animation);
			}
		}
	}
}
