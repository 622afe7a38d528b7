// Stand-in for the Facebook Audience Network SDK's AdSize class (not the real SDK): the banner heights the callers ask for.
package com.facebook.ads;

public enum AdSize
{
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90
}
