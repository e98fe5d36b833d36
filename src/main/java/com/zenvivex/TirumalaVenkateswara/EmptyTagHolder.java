/*
 * Holds one shared EmptyTag, created when this class is first initialized.
 */
package com.zenvivex.TirumalaVenkateswara;

final class EmptyTagHolder
{
	public static final EmptyTag INSTANCE = new EmptyTag();
}
