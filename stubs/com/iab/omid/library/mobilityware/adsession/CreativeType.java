// Stand-in for the OM SDK's CreativeType enum (not the real SDK): the creative types the callers use.
package com.iab.omid.library.mobilityware.adsession;

public enum CreativeType
{
    HTML_DISPLAY,
    VIDEO
}
