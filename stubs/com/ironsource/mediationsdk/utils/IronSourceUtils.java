// Stand-in for the ironSource SDK's IronSourceUtils class (not the real SDK): the SDK version.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils
{
    private IronSourceUtils() {}

    public static String getSDKVersion()
    {
        return "stand-in";
    }
}
