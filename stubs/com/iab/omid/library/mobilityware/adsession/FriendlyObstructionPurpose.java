// Stand-in for the OM SDK's FriendlyObstructionPurpose enum (not the real SDK): why a view over the ad is friendly.
package com.iab.omid.library.mobilityware.adsession;

public enum FriendlyObstructionPurpose
{
    CLOSE_AD
}
