// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (not the real SDK): handed to the
// initialisation listener; the callers read nothing from it.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration
{
	AppLovinSdkConfiguration() {}
}
