// Stand-in for the Google Mobile Ads SDK's MobileAds (not the real SDK): initialisation reports
// success on the main looper; the muted setting is only remembered.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.StandIn;

public final class MobileAds
{
	private static boolean appMuted;

	private MobileAds() {}

	public static void initialize( Context context, final OnInitializationCompleteListener listener )
	{
		if (listener != null)
			StandIn.post( () -> listener.onInitializationComplete( new InitializationStatus() {} ) );
	}

	public static void setAppMuted( boolean muted )
	{
		appMuted = muted;
	}

	public static String getVersion()
	{
		return "stand-in";
	}
}
