// Stand-in for the AppLovin SDK's AppLovinAdSize (not the real SDK): the banner size constant.
package com.applovin.sdk;

public final class AppLovinAdSize
{
	public static final AppLovinAdSize BANNER = new AppLovinAdSize();

	private AppLovinAdSize() {}
}
