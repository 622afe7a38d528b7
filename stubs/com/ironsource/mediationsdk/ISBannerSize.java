// Stand-in for the ironSource SDK's ISBannerSize class (not the real SDK): the banner sizes the callers ask for.
package com.ironsource.mediationsdk;

public enum ISBannerSize
{
    BANNER,
    SMART
}
