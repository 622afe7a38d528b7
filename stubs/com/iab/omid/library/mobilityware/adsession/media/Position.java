// Stand-in for the OM SDK's Position enum (not the real SDK): where a video ad plays.
package com.iab.omid.library.mobilityware.adsession.media;

public enum Position
{
    STANDALONE
}
