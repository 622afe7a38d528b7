// Stand-in for the Google Mobile Ads SDK's AdView (not the real SDK): a plain FrameLayout whose
// load reports loaded for a non-empty ad unit id (then a paid event, as an impression) or no fill
// for an empty one, on the main looper. Nothing is reported after destroy().
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.StandIn;

public class AdView extends FrameLayout
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private OnPaidEventListener paidListener;
	private boolean destroyed;

	public AdView( Context context )
	{
		super( context );
	}

	public void setAdSize( AdSize adSize )
	{
		this.adSize = adSize;
	}

	public void setAdUnitId( String adUnitId )
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener( AdListener listener )
	{
		adListener = listener;
	}

	public void setOnPaidEventListener( OnPaidEventListener listener )
	{
		paidListener = listener;
	}

	/**
	 * Unlike the real AdView, this stub throws no IllegalStateException when the size or ad unit
	 * id is unset.
	 */
	public void loadAd( AdRequest request )
	{
		final String id = adUnitId;
		final boolean fills = StandIn.fills( id );
		StandIn.post( () -> {
			if (destroyed || adListener == null)
				return;
			if (fills)
				adListener.onAdLoaded();
			else
				adListener.onAdFailedToLoad( new LoadAdError( "No fill for ad unit '" + id + "'" ) );
		} );
		if (fills)
			StandIn.post( () -> {
				if (!destroyed && paidListener != null)
					paidListener.onPaidEvent( new AdValue( AdValue.PrecisionType.UNKNOWN, null, 0 ) );
			} );
	}

	public void destroy()
	{
		destroyed = true;
	}
}
