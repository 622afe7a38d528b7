// Stand-in for the Chartboost SDK's ChartboostCacheError (not the real SDK): a failed banner
// cache, with its code.
package com.chartboost.sdk.Events;

public final class ChartboostCacheError
{
	public enum Code { NO_AD_FOUND }

	public final Code code;

	public ChartboostCacheError( Code code )
	{
		this.code = code;
	}
}
