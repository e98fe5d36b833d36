/*
 * One queued icon load: the array index to read and the callback that receives the result.
 */
package com.zenvivex.TirumalaVenkateswara;

final class LoadRequest
{
	public int index;
	public DrawableCallback callback;

	final IconLoader loader;

	LoadRequest(IconLoader loader)
	{
		this.loader = loader;
	}
}
