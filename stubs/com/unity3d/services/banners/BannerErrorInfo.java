// Stand-in for the Unity Ads SDK's BannerErrorInfo class (not the real SDK): why a banner failed to load.
package com.unity3d.services.banners;

public class BannerErrorInfo
{
    private final String message;

    BannerErrorInfo( String message )
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
