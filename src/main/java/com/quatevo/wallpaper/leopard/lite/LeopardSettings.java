/*
 * Preference screen built from R.xml.settings by the dependent-preference base class. The
 * full-version button opens the URL stored in its tag, and switching day_time_mode to gps requests
 * location permission when it is missing.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.k;
import com.quatevo.leengl.common.LinkHelper;
import com.quatevo.leengl.preferences.DependentPreferenceActivity;

public class LeopardSettings extends DependentPreferenceActivity
{
	@Override
    protected int getPreferencesResource()
    {
    	return R.xml.settings;
    }
	
	/**
	 * Meant as a layout click handler; a button with no tag does nothing.
	 */
	public void b_getFullVer_Click(View btn)
	{
		Button button = (Button)btn;
		
		if (button.getTag() != null)
		{
			String url = (String) button.getTag();
			LinkHelper.open(button.getContext(), url);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The base class handles the change first, then the permission check runs.
		super.onSharedPreferenceChanged(sharedPreferences, key);

		// Location is a run-time permission from Android 6 on: picking "gps" asks for it.
		if ("day_time_mode".equals(key) && "gps".equals(sharedPreferences.getString(key, null))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    k.a(this, "ca-app-pub-0000000000000000~0000000000");
	    super.onCreate(savedInstanceState);
	}
}
