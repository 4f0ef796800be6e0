/*
 * Stand-in for the ads SDK's initialiser (no registry serves the SDK; ad services are not rebuilt).
 * Only the member the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Ads initialiser: remembers the application's ad id.
 */
public class k
{
	static String appId;

	public static void a(Context context, String applicationId)
	{
		appId = applicationId;
	}
}
