// Stand-in for the Chartboost SDK's BannerSize (not the real SDK): the two banner sizes the
// callers pick from.
package com.chartboost.sdk.Banner;

public enum BannerSize
{
	STANDARD,
	LEADERBOARD
}
