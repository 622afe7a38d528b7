// Stand-in for the Chartboost SDK's ChartboostDelegate (not the real SDK): the SDK-wide callbacks,
// keyed by location. The should* questions answer yes and the rest do nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate
{
	public void didInitialize() {}

	public boolean shouldRequestInterstitial( String location ) { return true; }

	public void didCacheInterstitial( String location ) {}

	public void didFailToLoadInterstitial( String location, CBError.CBImpressionError error ) {}

	public boolean shouldDisplayInterstitial( String location ) { return true; }

	public void didDisplayInterstitial( String location ) {}

	public void didClickInterstitial( String location ) {}

	public void didCloseInterstitial( String location ) {}

	public void didDismissInterstitial( String location ) {}

	public void didCacheRewardedVideo( String location ) {}

	public void didFailToLoadRewardedVideo( String location, CBError.CBImpressionError error ) {}

	public boolean shouldDisplayRewardedVideo( String location ) { return true; }

	public void willDisplayVideo( String location ) {}

	public void didClickRewardedVideo( String location ) {}

	public void didCompleteRewardedVideo( String location, int reward ) {}

	public void didCloseRewardedVideo( String location ) {}

	public void didDismissRewardedVideo( String location ) {}

	public void didFailToRecordClick( String uri, CBError.CBClickError error ) {}
}
