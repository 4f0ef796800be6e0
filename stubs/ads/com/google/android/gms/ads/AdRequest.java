/*
 * Stand-in for the ads SDK's ad request (no registry serves the SDK; ad services are not rebuilt).
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ad request: the keywords and test devices it was built with.
 */
public class AdRequest
{
	final List<String> keywords;

	AdRequest(List<String> keywords)
	{
		this.keywords = Collections.unmodifiableList(new ArrayList<String>(keywords));
	}
}
