// Stand-in for the AppLovin SDK's AppLovinAd (not the real SDK): a loaded ad, numbered in load
// order by the ad service.
package com.applovin.sdk;

public final class AppLovinAd
{
	private final long adIdNumber;

	AppLovinAd( long adIdNumber )
	{
		this.adIdNumber = adIdNumber;
	}

	public long getAdIdNumber()
	{
		return adIdNumber;
	}
}
