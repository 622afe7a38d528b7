// Stand-in for the Google Mobile Ads SDK's AdManagerAdView (not the real SDK): the Ad Manager
// banner, loading like the AdView stand-in.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdView;

public final class AdManagerAdView extends AdView
{
	public AdManagerAdView( Context context )
	{
		super( context );
	}
}
