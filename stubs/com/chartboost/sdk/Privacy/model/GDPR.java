// Stand-in for the Chartboost SDK's GDPR (not the real SDK): a GDPR consent value.
package com.chartboost.sdk.Privacy.model;

public final class GDPR
{
	public enum GDPR_CONSENT { NON_BEHAVIORAL, BEHAVIORAL }

	private final GDPR_CONSENT consent;

	public GDPR( GDPR_CONSENT consent )
	{
		this.consent = consent;
	}
}
