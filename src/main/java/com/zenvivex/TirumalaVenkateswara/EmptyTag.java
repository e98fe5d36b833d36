package com.zenvivex.TirumalaVenkateswara;

public final class EmptyTag
{
	private EmptyTag() { }

	/**
	 * The marker byte is ignored. This is the only constructor reachable outside the class.
	 */
	EmptyTag(byte marker)
	{
		this();
	}
}
