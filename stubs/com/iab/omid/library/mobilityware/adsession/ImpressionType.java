// Stand-in for the OM SDK's ImpressionType enum (not the real SDK): the impression type the callers use.
package com.iab.omid.library.mobilityware.adsession;

public enum ImpressionType
{
    BEGIN_TO_RENDER
}
