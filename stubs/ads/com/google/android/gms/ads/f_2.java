/*
 * Stand-in for the ads SDK's request builder (no registry serves the SDK; ad services are not rebuilt).
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad request builder: c adds a keyword or test device, a builds the request.
 */
public class f_2
{
	private final List<String> keywords = new ArrayList<String>();

	public f_2 c(String keyword)
	{
		keywords.add(keyword);
		return this;
	}

	public AdRequest a()
	{
		return new AdRequest(keywords);
	}
}
