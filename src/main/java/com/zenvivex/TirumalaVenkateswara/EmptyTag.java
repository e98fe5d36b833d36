/*
 * Marker type with no state and a package-private constructor.
 */
package com.zenvivex.TirumalaVenkateswara;

public final class EmptyTag
{
	EmptyTag() { }
}
