/*
 * Stand-in for the ads SDK's ad sizes (no registry serves the SDK; ad services are not rebuilt).
 * Only the size the app uses.
 */
package com.google.android.gms.ads;

/**
 * An ad size in density-independent pixels; g is the standard banner.
 */
public class g
{
	public static final g g = new g(320, 50);

	final int width;
	final int height;

	g(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
