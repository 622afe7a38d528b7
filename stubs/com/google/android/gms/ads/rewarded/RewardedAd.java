// Stand-in for the Google Mobile Ads SDK's RewardedAd (not the real SDK): a load of a non-empty ad
// unit id fills, an empty one reports no fill; show posts shown, a paid event, the reward and
// dismissed, each on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import standin.StandIn;

public class RewardedAd
{
	private OnPaidEventListener paidListener;
	private FullScreenContentCallback contentCallback;

	private RewardedAd() {}

	public static void load( Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback )
	{
		final boolean fills = StandIn.fills( adUnitId );
		StandIn.post( () -> {
			if (fills)
				callback.onAdLoaded( new RewardedAd() );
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

	public void show( Activity activity, final OnUserEarnedRewardListener rewardListener )
	{
		StandIn.post( () -> {
			if (contentCallback != null)
				contentCallback.onAdShowedFullScreenContent();
		} );
		StandIn.post( () -> {
			if (paidListener != null)
				paidListener.onPaidEvent( new AdValue( AdValue.PrecisionType.UNKNOWN, null, 0 ) );
		} );
		// The reward always fires here; the real SDK grants it only once the user has earned it.
		StandIn.post( () -> {
			if (rewardListener != null)
				rewardListener.onUserEarnedReward( new RewardItem() {} );
		} );
		StandIn.post( () -> {
			if (contentCallback != null)
				contentCallback.onAdDismissedFullScreenContent();
		} );
	}
}
