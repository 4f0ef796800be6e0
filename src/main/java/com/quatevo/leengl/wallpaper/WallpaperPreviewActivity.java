/*
 * Preview screen for a live wallpaper, with the service, name and thumbnail supplied by
 * subclasses. onCreate fills the header with the quoted name, sets the thumbnail, and shows
 * instructions chosen by API level. The set button tries a direct setter for this service, then
 * the general chooser, and finally a dialog. Both intents finish the activity when they start.
 * Social links and an email label open external apps.
 */
package com.quatevo.leengl.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatevo.leengl.R;

public abstract class WallpaperPreviewActivity extends Activity implements View.OnClickListener
{
	/**
	 * True below API 16, where ACTION_CHANGE_LIVE_WALLPAPER is not available; it is set in
	 * onCreate before any click can read it.
	 */
	private boolean legacyAndroid;
	private String appName;

	protected abstract ComponentName getServiceComponent();
	protected abstract String getAppName();
    protected abstract int getThumbnailResId();

    /**
     * Its public View signature fits a layout onClick attribute. Each fallback runs only when the
     * previous step returned false, so the dialog appears only when neither intent could start.
     */
    public void bOKClick(View v)
	{
		boolean wpSet = false;
		
		if (!legacyAndroid)
			wpSet = startLiveWallpaperSetter();
		
		if (!wpSet)
			wpSet = startWallpaperChooser();
		
		if (!wpSet)
			showNotFoundDialog();
	}

	@SuppressLint("InlinedApi")
	private boolean startLiveWallpaperSetter()
	{
		try
		{
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, getServiceComponent());
			startActivity(intent);
			finish();
		}
		catch (ActivityNotFoundException e) { return false; }
		catch (IllegalStateException ex) { return false; }

		return true;
	}

	private boolean startWallpaperChooser()
	{
		try
	    {
	        Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	        // The message is built around the app name and shown before startActivity, so it
	        // appears whether or not the chooser opens.
	        Toast.makeText(this,
	        		getString(R.string.small_message_part1) + appName + getString(R.string.small_message_part2),
	        		Toast.LENGTH_LONG).show();
	        startActivity(intent);
	        finish();
	    }
	    catch (ActivityNotFoundException e) { return false; }
		catch (IllegalStateException ex) { return false; }
	    
	    return true;
	}
	
	private void showNotFoundDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setTitle(getString(R.string.not_found_caption));
		alertDialog.setMessage(getString(R.string.not_found_message));
		
		// OK closes the activity. The dialog is cancelable, and cancelling it leaves the activity
		// open.
		alertDialog.setPositiveButton("OK", new FinishOnClickListener(this));
		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}
	
	/**
	 * Tries the app-scheme profile URI first; any exception falls back to the web profile URL.
	 */
	public void onFacebookClick(View button)
	{
	    try
	    {
	      this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/exampledeveloper")));
	    }
	    catch (Exception e)
	    {
	      this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampledeveloper")));
	    }
	}
	
	public void onTwitterClick(View button)
	{
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/ExampleDeveloper")));
	}

	/**
	 * An overriding layout must still contain tvHeader2, ivThumb, tvInfo and tvEmail, because
	 * onCreate uses them without null checks.
	 */
	protected int getLayoutResId()
	{
		return R.layout.leen_main_activity;
	}

	@Override
	public void onClick(View v)
	{
		// Only the email label is handled; clicks on other views are ignored.
		if (v.getId() == R.id.tvEmail)
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			// EXTRA_EMAIL takes an array of addresses; here it holds a single address from
			// resources, and the app name becomes the subject.
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.message_email) });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.message_email_header)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		
		this.appName = getAppName();
		legacyAndroid = (Build.VERSION.SDK_INT < 16);
		
		// The instruction text matches the path bOKClick will take: the chooser below API 16, the
		// direct setter from 16 on.
		String message = getString(legacyAndroid ? R.string.message_part3 : R.string.message_part3_16);
		
		TextView tvHeader = (TextView)findViewById(R.id.tvHeader2);
		tvHeader.setText("\"" + appName + "\"");
		
		ImageView iv = (ImageView)findViewById(R.id.ivThumb);
		iv.setImageResource(getThumbnailResId());

		TextView tv = (TextView)findViewById(R.id.tvInfo);
		tv.setText(message);

		TextView email = (TextView)findViewById(R.id.tvEmail);
		email.setOnClickListener(this);
	}
}
