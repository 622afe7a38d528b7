// Stand-in for the Chartboost SDK's CCPA (not the real SDK): a CCPA consent value.
package com.chartboost.sdk.Privacy.model;

public final class CCPA
{
	public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }

	private final CCPA_CONSENT consent;

	public CCPA( CCPA_CONSENT consent )
	{
		this.consent = consent;
	}
}
