// Stand-in for the Chartboost SDK's ChartboostBanner (not the real SDK): a plain FrameLayout
// banner; caching a non-empty location reports cached, an empty one a no-ad-found error, and show
// reports shown, each on the main looper to the listener set at callback time.
package com.chartboost.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

import standin.StandIn;

public class ChartboostBanner extends FrameLayout
{
	private final String location;
	private ChartboostBannerListener listener;
	private boolean automaticallyRefreshesContent;

	public ChartboostBanner( Context context, String location, BannerSize size, ChartboostBannerListener listener )
	{
		super( context );
		this.location = location;
		this.listener = listener;
	}

	public void setListener( ChartboostBannerListener listener )
	{
		this.listener = listener;
	}

	public void setAutomaticallyRefreshesContent( boolean refreshes )
	{
		automaticallyRefreshesContent = refreshes;
	}

	public void cache()
	{
		final boolean fills = StandIn.fills( location );
		StandIn.post( () -> {
			if (listener != null)
				listener.onAdCached( new ChartboostCacheEvent(),
						fills ? null : new ChartboostCacheError( ChartboostCacheError.Code.NO_AD_FOUND ) );
		} );
	}

	public void show()
	{
		StandIn.post( () -> {
			if (listener != null)
				listener.onAdShown( new ChartboostShowEvent(), null );
		} );
	}

	public void detachBanner()
	{
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView( this );
	}
}
