// Stand-in for the Amazon APS SDK's AdRegistration (not the real SDK): registers the app key and
// remembers the consent settings.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration
{
	public enum CMPFlavor { MOPUB_CMP }

	public enum ConsentStatus { EXPLICIT_YES, EXPLICIT_NO }

	private static AdRegistration instance;
	private static CMPFlavor cmpFlavor;
	private static ConsentStatus consentStatus;

	private final String appKey;

	private AdRegistration( String appKey )
	{
		this.appKey = appKey;
	}

	public static synchronized AdRegistration getInstance( String appKey, Context context )
	{
		if (instance == null)
			instance = new AdRegistration( appKey );
		return instance;
	}

	public static void setCMPFlavor( CMPFlavor flavor )
	{
		cmpFlavor = flavor;
	}

	public static void setConsentStatus( ConsentStatus status )
	{
		consentStatus = status;
	}

	/**
	 * Fixed here; the APS SDK returns its real version string.
	 */
	public static String getVersion()
	{
		return "stand-in";
	}
}
