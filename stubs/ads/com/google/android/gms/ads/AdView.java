/*
 * Stand-in for the ads SDK's banner view (no registry serves the SDK; ad services are not rebuilt).
 * Draws a plain "Ad" placeholder banner and keeps the state the app drives: loaded, paused, destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Banner ad placeholder: a(request) loads, a() resumes, b() pauses, c() destroys.
 */
public class AdView extends TextView
{
	private String adUnitId;
	private AdRequest request;
	private boolean paused;
	private boolean destroyed;

	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2E7D32);
	}

	public void setAdSize(g size)
	{
		setMinHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String unitId)
	{
		adUnitId = unitId;
	}

	/** Loads the banner for the request. */
	public void a(AdRequest adRequest)
	{
		// Only stores the request; unlike the SDK, which fetches an ad, nothing loads.
		request = adRequest;
	}

	/** Resumes the banner. */
	public void a()
	{
		paused = false;
	}

	/** Pauses the banner. */
	public void b()
	{
		paused = true;
	}

	/** Destroys the banner. */
	public void c()
	{
		destroyed = true;
		request = null;
	}

	public boolean isLoaded()
	{
		return request != null;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}
}
