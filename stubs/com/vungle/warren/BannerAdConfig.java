// Stand-in for the Vungle SDK's BannerAdConfig class (not the real SDK): banner settings.
package com.vungle.warren;

public class BannerAdConfig extends AdConfig
{
    private AdSize adSize = AdSize.BANNER;

    public void setAdSize( AdSize adSize )
    {
        this.adSize = adSize;
    }
}
