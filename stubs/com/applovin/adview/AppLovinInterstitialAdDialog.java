// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog (not the real SDK): showing an ad
// posts displayed, playback began and ended, and hidden, each on the main looper.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import standin.StandIn;

public class AppLovinInterstitialAdDialog
{
	private AppLovinAdClickListener clickListener;
	private AppLovinAdDisplayListener displayListener;
	private AppLovinAdVideoPlaybackListener playbackListener;

	AppLovinInterstitialAdDialog() {}

	public void setAdClickListener( AppLovinAdClickListener listener )
	{
		clickListener = listener;
	}

	public void setAdDisplayListener( AppLovinAdDisplayListener listener )
	{
		displayListener = listener;
	}

	public void setAdVideoPlaybackListener( AppLovinAdVideoPlaybackListener listener )
	{
		playbackListener = listener;
	}

	/**
	 * Here no ad is drawn and the click listener is never called; the AppLovin SDK shows the ad on
	 * screen and reports taps.
	 */
	public void showAndRender( final AppLovinAd ad )
	{
		StandIn.post( () -> {
			if (displayListener != null)
				displayListener.adDisplayed( ad );
		} );
		StandIn.post( () -> {
			if (playbackListener != null)
				playbackListener.videoPlaybackBegan( ad );
		} );
		StandIn.post( () -> {
			if (playbackListener != null)
				playbackListener.videoPlaybackEnded( ad, 100, true );
		} );
		StandIn.post( () -> {
			if (displayListener != null)
				displayListener.adHidden( ad );
		} );
	}
}
