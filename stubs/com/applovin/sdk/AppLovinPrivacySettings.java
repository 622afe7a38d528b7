// Stand-in for the AppLovin SDK's AppLovinPrivacySettings (not the real SDK): remembers the
// consent settings.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings
{
	private static boolean hasUserConsent;
	private static boolean doNotSell;

	private AppLovinPrivacySettings() {}

	public static void setHasUserConsent( boolean consent, Context context )
	{
		hasUserConsent = consent;
	}

	public static void setDoNotSell( boolean value, Context context )
	{
		doNotSell = value;
	}
}
