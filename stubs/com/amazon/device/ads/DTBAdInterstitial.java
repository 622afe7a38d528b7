// Stand-in for the Amazon APS SDK's DTBAdInterstitial (not the real SDK): fetching a non-empty bid
// info loads, an empty one fails; show posts open, impression and closed, each on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.view.View;

import standin.StandIn;

public class DTBAdInterstitial
{
	private final View view;
	private final DTBAdInterstitialListener listener;
	private boolean loaded;

	public DTBAdInterstitial( Context context, DTBAdInterstitialListener listener )
	{
		this.view = new View( context );
		this.listener = listener;
	}

	public void fetchAd( String bidInfo )
	{
		final boolean fills = StandIn.fills( bidInfo );
		StandIn.post( () -> {
			loaded = fills;
			if (fills)
				listener.onAdLoaded( view );
			else
				listener.onAdFailed( view );
		} );
	}

	public void show()
	{
		if (!loaded)
			return;
		loaded = false;
		StandIn.post( () -> listener.onAdOpen( view ) );
		StandIn.post( () -> listener.onImpressionFired( view ) );
		StandIn.post( () -> listener.onAdClosed( view ) );
	}
}
