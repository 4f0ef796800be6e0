/*
 * Preview activity for the leopard wallpaper. It gives the base class the service component, app
 * name, thumbnail and a layout holding an AdView, then starts a request on that view and forwards
 * lifecycle events to it.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.content.ComponentName;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.k;
import com.quatevo.leengl.wallpaper.WallpaperPreviewActivity;

public class MainActivity extends WallpaperPreviewActivity
{
	@Override
	protected ComponentName getServiceComponent()
	{
		return new ComponentName(this, LeopardService.class);
	}
	
	@Override
	protected String getAppName()
	{
		return getResources().getString(R.string.app_name);
	}
    
    @Override 
    protected int getThumbnailResId()
    {
    	return R.drawable.leopard_thumb;
    }
    
    @Override
	protected int getLayoutResId()
	{
		return R.layout.main_activity_ads;
	}
    
    private AdView adView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // Must come first, because the base onCreate sets the content view that findViewById
	    // searches.
	    super.onCreate(savedInstanceState);
	    k.a(this, "ca-app-pub-0000000000000000~0000000000");
   
	    // The layout must contain R.id.adView, since onPause, onResume and onDestroy use this
	    // field without null checks.
	    adView = (AdView) findViewById(R.id.adView);
	    f_2 requestBuilder = new f_2();
	    requestBuilder.c("G");
	    adView.a(requestBuilder.a());
	}
   
	@Override
	protected void onDestroy()
	{
		adView.c();
		super.onDestroy();
	}
   
	@Override
	protected void onPause()
	{
		adView.b();
		super.onPause();
	}
   
	@Override
	protected void onResume()
	{
		super.onResume();
		adView.a();
	}
}
