// Stand-in for the Google Mobile Ads SDK's AdRequest (not the real SDK): the stand-in sends no
// request anywhere, so the builder accepts extras, ad string and agent without keeping them.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
	protected AdRequest() {}

	public static final class Builder
	{
		public Builder addNetworkExtrasBundle( Class<?> adapterClass, Bundle extras )
		{
			return this;
		}

		public Builder setAdString( String adString )
		{
			return this;
		}

		public Builder setRequestAgent( String requestAgent )
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
