package com.quatevo.wallpaper.leopard.lite;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.k;
import com.quatevo.leengl.common.LinkHelper;
import com.quatevo.leengl.preferences.DependentPreferenceActivity;

/**
 * Settings screen; ads are initialised before super.onCreate inflates the preferences, including
 * any AdPreference.
 */
public class LeopardSettings extends DependentPreferenceActivity
{
	@Override
    protected int getPreferencesResource()
    {
    	return R.xml.settings;
    }
	
	public void b_getFullVer_Click(View btn)
	{
		Button button = (Button)btn;
		
		// The button's tag holds the link to open; with no tag the click does nothing.
		if (button.getTag() != null)
		{
			String url = (String) button.getTag();
			LinkHelper.open(button.getContext(), url);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    k.a(this, "ca-app-pub-0000000000000000~0000000000");
	    super.onCreate(savedInstanceState);
	}
}
