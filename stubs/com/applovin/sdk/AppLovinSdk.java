// Stand-in for the AppLovin SDK's AppLovinSdk (not the real SDK): initialisation reports success
// on the main looper; one instance holds the settings and the ad service.
package com.applovin.sdk;

import android.content.Context;

import standin.StandIn;

public final class AppLovinSdk
{
	/**
	 * Fixed here, whereas the real SDK's VERSION holds its version string.
	 */
	public static final String VERSION = "stand-in";

	public interface SdkInitializationListener
	{
		void onSdkInitialized( AppLovinSdkConfiguration configuration );
	}

	private static AppLovinSdk instance;

	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
	private final AppLovinAdService adService = new AppLovinAdService();

	private AppLovinSdk() {}

	public static void initializeSdk( Context context, final SdkInitializationListener listener )
	{
		if (listener != null)
			StandIn.post( () -> listener.onSdkInitialized( new AppLovinSdkConfiguration() ) );
	}

	public static synchronized AppLovinSdk getInstance( Context context )
	{
		if (instance == null)
			instance = new AppLovinSdk();
		return instance;
	}

	public AppLovinSdkSettings getSettings()
	{
		return settings;
	}

	public AppLovinAdService getAdService()
	{
		return adService;
	}
}
