/*
 * Hosts a full-screen MRAID interstitial whose controller was stored earlier in MraidData under an
 * integer key, passed in the intent extra "interstitial". The activity forwards creation,
 * destruction, configuration, back and focus events to that controller. It finishes itself
 * whenever the controller is missing or fails to set up.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

@SuppressWarnings("ConstantNamingConvention")
public class MraidInterstitialActivity extends Activity 
{
	private MraidInterstitialViewController interstitial;

	@Override
	protected void onCreate(Bundle ignore) // saved state is not restored
	{
		super.onCreate(null);

		// An absent extra reads as key 0.
		interstitial = (MraidInterstitialViewController) MraidData.getInstance().get(getIntent().getIntExtra("interstitial", 0));

		if (interstitial != null)
		{
			try
			{
				// A false return or any thrown error ends the activity at once.
				if (!interstitial.onCreate(this))
				{
					Log.d("MWX2", "failure to create activity");
					finish();
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				finish();
			}
		}
		else
		{
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	static boolean getOrientationLocked(Context context)
	{
		// Reads the auto-rotate system setting; any value other than 1, including the default 0
		// when the setting is absent, counts as locked.
		return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (interstitial != null)
		{
			interstitial.onDestroy(this);
		}
		
		// Cleared after the controller's onDestroy, so any later callback finds null and does
		// nothing.
		interstitial = null;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);

			if (interstitial != null)
			{
				interstitial.onConfigurationChanged(this, newConfig);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// super.onBackPressed is never called, so back does not finish the activity by itself;
			// for rewarded interstitials it is ignored entirely.
			if ((interstitial != null) && !interstitial.rewarded)
			{
				interstitial.onBackPressed(this);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			if (interstitial != null)
			{
				// The focus flag is not passed on, so the controller hears of every change,
				// whether focus was gained or lost.
				interstitial.onWindowFocusChanged();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
