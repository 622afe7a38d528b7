// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not the real SDK): a load of a non-empty
// ad unit id fills, an empty one reports no fill; show posts shown, a paid event and dismissed,
// each on the main looper (a show failure while StandIn.fail).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import standin.StandIn;

public class InterstitialAd
{
	private OnPaidEventListener paidListener;
	private FullScreenContentCallback contentCallback;

	protected InterstitialAd() {}

	public static void load( Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback )
	{
		final boolean fills = StandIn.fills( adUnitId );
		StandIn.post( () -> {
			if (fills)
				callback.onAdLoaded( new InterstitialAd() );
			else
				callback.onAdFailedToLoad( new LoadAdError( "No fill for ad unit '" + adUnitId + "'" ) );
		} );
	}

	public void setOnPaidEventListener( OnPaidEventListener listener )
	{
		paidListener = listener;
	}

	public void setFullScreenContentCallback( FullScreenContentCallback callback )
	{
		contentCallback = callback;
	}

	public void show( Activity activity )
	{
		if (StandIn.fail) {
			StandIn.post( () -> {
				if (contentCallback != null)
					contentCallback.onAdFailedToShowFullScreenContent( new AdError( "The stand-in's show failed" ) );
			} );
			return;
		}
		StandIn.post( () -> {
			if (contentCallback != null)
				contentCallback.onAdShowedFullScreenContent();
		} );
		StandIn.post( () -> {
			if (paidListener != null)
				paidListener.onPaidEvent( new AdValue( AdValue.PrecisionType.UNKNOWN, null, 0 ) );
		} );
		// Dismissed follows at once here; the real SDK reports it only when the user closes the
		// ad.
		StandIn.post( () -> {
			if (contentCallback != null)
				contentCallback.onAdDismissedFullScreenContent();
		} );
	}
}
