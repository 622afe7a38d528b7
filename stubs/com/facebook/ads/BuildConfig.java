// Stand-in for the Facebook Audience Network SDK's BuildConfig class (not the real SDK): read by reflection for the SDK version.
package com.facebook.ads;

public final class BuildConfig
{
    public static final String VERSION_NAME = "stand-in";

    private BuildConfig() {}
}
