/*
 * Four constants naming left, right, top and bottom placement relative to an edge.
 */
package com.quatevo.leengl.wallpaper;

public enum EdgeAlignment
{
	LeftOf,
	RightOf,
   	TopOf,
   	BottomOf
}
