// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (not the real SDK): preloads
// through the ad service (a non-empty zone id fills); show posts displayed, playback began and
// ended, reward verified and hidden, each on the main looper.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

import standin.StandIn;

public class AppLovinIncentivizedInterstitial
{
	private final String zoneId;
	private final AppLovinSdk sdk;
	private AppLovinAd ad;

	private AppLovinIncentivizedInterstitial( String zoneId, AppLovinSdk sdk )
	{
		this.zoneId = zoneId;
		this.sdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create( String zoneId, AppLovinSdk sdk )
	{
		return new AppLovinIncentivizedInterstitial( zoneId, sdk );
	}

	public void preload( final AppLovinAdLoadListener listener )
	{
		ad = null;
		sdk.getAdService().loadNextAdForZoneId( zoneId, new AppLovinAdLoadListener()
		{
			@Override
			public void adReceived( AppLovinAd loaded )
			{
				ad = loaded;
				if (listener != null)
					listener.adReceived( loaded );
			}

			@Override
			public void failedToReceiveAd( int errorCode )
			{
				if (listener != null)
					listener.failedToReceiveAd( errorCode );
			}
		} );
	}

	public boolean isAdReadyToDisplay()
	{
		return ad != null;
	}

	/**
	 * Here nothing is displayed and all five callbacks are posted at once, with full playback and
	 * a verified reward. The AppLovin SDK instead plays the ad on screen and reports as the user
	 * watches.
	 */
	public void show( Context context, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener )
	{
		final AppLovinAd shown = ad;
		if (shown == null)
			return;
		ad = null;
		StandIn.post( () -> displayListener.adDisplayed( shown ) );
		StandIn.post( () -> playbackListener.videoPlaybackBegan( shown ) );
		StandIn.post( () -> playbackListener.videoPlaybackEnded( shown, 100, true ) );
		StandIn.post( () -> rewardListener.userRewardVerified( shown, Collections.emptyMap() ) );
		StandIn.post( () -> displayListener.adHidden( shown ) );
	}
}
