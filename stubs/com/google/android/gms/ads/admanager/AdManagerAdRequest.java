// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest (not the real SDK): the stand-in
// sends no request anywhere, so custom targeting is accepted without being kept.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest
{
	private AdManagerAdRequest() {}

	public static final class Builder
	{
		public Builder addCustomTargeting( String key, String value )
		{
			return this;
		}

		public AdManagerAdRequest build()
		{
			return new AdManagerAdRequest();
		}
	}
}
