/*
 * Has one constant only, so automatic expansion is the only mode that can be named.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * How a playlist shell is expanded: the manager adds the tracks of the resource arrays.
 */
public enum ExpandMode
{
	AUTOMATIC
}
