// Stand-in for the AppLovin SDK's AppLovinSdkSettings (not the real SDK): remembers the settings.
package com.applovin.sdk;

public final class AppLovinSdkSettings
{
	private boolean verboseLogging;
	private boolean muted;

	AppLovinSdkSettings() {}

	public void setVerboseLogging( boolean verboseLogging )
	{
		this.verboseLogging = verboseLogging;
	}

	public void setMuted( boolean muted )
	{
		this.muted = muted;
	}
}
