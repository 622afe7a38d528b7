// Stand-in for the OM SDK's Owner enum (not the real SDK): who reports impressions and media events.
package com.iab.omid.library.mobilityware.adsession;

public enum Owner
{
    NATIVE,
    NONE
}
