/*
 * Preference whose styled attributes can name an ad unit id. When one is given, onCreateView
 * appends an AdView spanning the row width to the inflated preference view and starts a request on
 * it. Without the attribute the row is the plain preference view.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.g;

public class AdPreference extends Preference
{
	private String adUnitId = null;

	public AdPreference(Context context)
	{
		this(context, null);
	}

	public AdPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AdPreference(Context context, AttributeSet attrs,int defStyleRes)
	{
		super(context, attrs, defStyleRes);
		
		// From the one-argument constructor attrs is null; the array then holds defaults,
		// getString returns null, and no ad is added.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, com.quatevo.leengl.R.styleable.AdPreference);

		try
		{
			adUnitId = styledAttrs.getString(0);
		}
		finally { styledAttrs.recycle(); }
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// This changes the padding of the whole parent list, not just this row.
		parent.setPadding(0, 0, 0, 0);
		
		View view = super.onCreateView(parent);
		if (adUnitId != null)
		{
			// The cast below requires the inflated root to be a LinearLayout; the ad becomes its
			// last child.
			AdView adView = new AdView(getContext());
			adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adView.setAdSize(g.g);
			adView.setAdUnitId(adUnitId);
			((LinearLayout)view).addView(adView);
			
			f_2 requestBuilder = new f_2();
			requestBuilder.c("G");
			adView.a(requestBuilder.a());
		}
		
		return view;
	}
}
