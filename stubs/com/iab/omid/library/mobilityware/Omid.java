// Stand-in for the OM SDK's Omid class (not the real SDK): activation.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid
{
    private static boolean active;

    private Omid() {}

    public static void activate( Context context )
    {
        if ( context == null )
            throw new IllegalArgumentException( "Application context is null" );
        active = true;
    }

    public static boolean isActive()
    {
        return active;
    }
}
