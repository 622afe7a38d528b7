// Stand-in for the Unity Ads SDK's UnityBannerSize class (not the real SDK): the banner size the callers ask for.
package com.unity3d.services.banners;

import android.content.Context;

public final class UnityBannerSize
{
    private UnityBannerSize() {}

    public static UnityBannerSize getDynamicSize( Context context )
    {
        return new UnityBannerSize();
    }
}
