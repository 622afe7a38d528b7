// Stand-in for the AppLovin SDK's AppLovinAdView (not the real SDK): a plain FrameLayout banner
// that loads through the ad service (a non-empty zone id fills) and reports to the load listener
// set at callback time, on the main looper.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout
{
	private final String zoneId;
	private AppLovinAdLoadListener loadListener;
	private AppLovinAdClickListener clickListener;

	public AppLovinAdView( AppLovinAdSize size, String zoneId, Context context )
	{
		super( context );
		this.zoneId = zoneId;
	}

	public void setAdLoadListener( AppLovinAdLoadListener listener )
	{
		loadListener = listener;
	}

	public void setAdClickListener( AppLovinAdClickListener listener )
	{
		clickListener = listener;
	}

	public void loadNextAd()
	{
		AppLovinSdk.getInstance( getContext() ).getAdService().loadNextAdForZoneId( zoneId, new AppLovinAdLoadListener()
		{
			@Override
			public void adReceived( AppLovinAd ad )
			{
				if (loadListener != null)
					loadListener.adReceived( ad );
			}

			@Override
			public void failedToReceiveAd( int errorCode )
			{
				if (loadListener != null)
					loadListener.failedToReceiveAd( errorCode );
			}
		} );
	}

	/** The stand-in has no creative to draw, so rendering leaves the view as it is. */
	public void renderAd( AppLovinAd ad )
	{
	}
}
