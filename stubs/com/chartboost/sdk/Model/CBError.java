// Stand-in for the Chartboost SDK's CBError (not the real SDK): the error kinds handed to the
// delegate. The stand-in only ever reports no ad found; it records no clicks, so it has no click
// error to report.
package com.chartboost.sdk.Model;

public final class CBError
{
	public enum CBImpressionError { NO_AD_FOUND }

	public enum CBClickError { }

	private CBError() {}
}
