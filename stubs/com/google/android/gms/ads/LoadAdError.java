// Stand-in for the Google Mobile Ads SDK's LoadAdError (not the real SDK): the error a failed load
// reports; the stand-ins use it for no fill.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError
{
	public LoadAdError( String message )
	{
		super( message );
	}
}
