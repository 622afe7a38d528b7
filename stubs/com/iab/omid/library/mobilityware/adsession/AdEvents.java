// Stand-in for the OM SDK's AdEvents class (not the real SDK): records loaded and impression events on its ad session.
package com.iab.omid.library.mobilityware.adsession;

public final class AdEvents
{
    private final AdSession session;

    private AdEvents( AdSession session )
    {
        this.session = session;
    }

    public static AdEvents createAdEvents( AdSession session )
    {
        if ( session == null )
            throw new IllegalArgumentException( "AdSession is null" );
        return new AdEvents( session );
    }

    public void loaded()
    {
        session.events.add( "loaded" );
    }

    /**
     * Records even before start or after finish, unlike the OM SDK, which throws.
     */
    public void impressionOccurred()
    {
        session.events.add( "impressionOccurred" );
    }
}
