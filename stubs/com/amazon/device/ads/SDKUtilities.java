// Stand-in for the Amazon APS SDK's SDKUtilities (not the real SDK): reads a bid response. The
// stand-in has no price tiers, so the price point names the slot that was bid on, and the bid
// info names that slot too, so fetching it loads that slot's ad.
package com.amazon.device.ads;

public final class SDKUtilities
{
	private SDKUtilities() {}

	public static String getPricePoint( DTBAdResponse response )
	{
		return response.getDTBAds().get( 0 ).slotUUID;
	}

	public static String getBidInfo( DTBAdResponse response )
	{
		return response.getDTBAds().get( 0 ).slotUUID;
	}
}
