// Stand-in for the Google Mobile Ads SDK's AdManagerInterstitialAd (not the real SDK): the Ad
// Manager interstitial; a non-empty ad unit id fills, an empty one reports no fill, on the main
// looper. Showing works as in the InterstitialAd stand-in.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import standin.StandIn;

public final class AdManagerInterstitialAd extends InterstitialAd
{
	private AdManagerInterstitialAd() {}

	public static void load( Context context, final String adUnitId, AdManagerAdRequest request, final AdManagerInterstitialAdLoadCallback callback )
	{
		final boolean fills = StandIn.fills( adUnitId );
		StandIn.post( () -> {
			if (fills)
				callback.onAdLoaded( new AdManagerInterstitialAd() );
			else
				callback.onAdFailedToLoad( new LoadAdError( "No fill for ad unit '" + adUnitId + "'" ) );
		} );
	}
}
