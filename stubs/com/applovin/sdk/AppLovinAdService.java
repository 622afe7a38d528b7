// Stand-in for the AppLovin SDK's AppLovinAdService (not the real SDK): a load for a non-empty zone
// id receives an ad, an empty one fails with a no-fill code, on the main looper.
package com.applovin.sdk;

import standin.StandIn;

public final class AppLovinAdService
{
	/** The code the stand-in reports when a load does not fill (HTTP "no content"). */
	private static final int NO_FILL = 204;

	private long loads;

	AppLovinAdService() {}

	public void loadNextAdForZoneId( String zoneId, final AppLovinAdLoadListener listener )
	{
		final boolean fills = StandIn.fills( zoneId );
		final long adIdNumber;
		synchronized (this)
		{
			adIdNumber = ++loads;
		}
		StandIn.post( () -> {
			if (fills)
				listener.adReceived( new AppLovinAd( adIdNumber ) );
			else
				listener.failedToReceiveAd( NO_FILL );
		} );
	}
}
