// Stand-in for the AppLovin SDK's AppLovinSdkUtils (not the real SDK): dp to pixel conversion with
// the context's display density.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils
{
	private AppLovinSdkUtils() {}

	public static int dpToPx( Context context, int dp )
	{
		return Math.round( dp * context.getResources().getDisplayMetrics().density );
	}
}
