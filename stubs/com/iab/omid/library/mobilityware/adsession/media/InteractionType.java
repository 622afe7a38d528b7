// Stand-in for the OM SDK's InteractionType enum (not the real SDK): the user interaction the callers report.
package com.iab.omid.library.mobilityware.adsession.media;

public enum InteractionType
{
    CLICK
}
