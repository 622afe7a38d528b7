// Stand-in for the Amazon APS SDK's DTBAdView (not the real SDK): a plain FrameLayout banner;
// fetching a non-empty bid info reports loaded, an empty one failed, on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.StandIn;

public class DTBAdView extends FrameLayout
{
	private final DTBAdBannerListener listener;

	public DTBAdView( Context context, DTBAdBannerListener listener )
	{
		super( context );
		this.listener = listener;
	}

	public void fetchAd( String bidInfo )
	{
		final boolean fills = StandIn.fills( bidInfo );
		StandIn.post( () -> {
			if (fills)
				listener.onAdLoaded( this );
			else
				listener.onAdFailed( this );
		} );
	}
}
