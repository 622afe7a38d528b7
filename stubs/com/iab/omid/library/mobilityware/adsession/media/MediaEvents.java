// Stand-in for the OM SDK's MediaEvents class (not the real SDK): records video events on its ad session's event list.
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

public final class MediaEvents
{
    private final AdSession session;

    private MediaEvents( AdSession session )
    {
        this.session = session;
    }

    public static MediaEvents createMediaEvents( AdSession session )
    {
        if ( session == null )
            throw new IllegalArgumentException( "AdSession is null" );
        return new MediaEvents( session );
    }

    private void record( String event )
    {
        session.events.add( event );
    }

    public void loaded( VastProperties properties )
    {
        record( "loaded(" + properties + ")" );
    }

    public void start( float duration, float volume )
    {
        // Any duration and volume are recorded, while the OM SDK's start throws
        // IllegalArgumentException for a duration of zero or less or a volume outside 0 to 1.
        record( "start(" + duration + ", " + volume + ")" );
    }

    public void firstQuartile()
    {
        record( "firstQuartile" );
    }

    public void midpoint()
    {
        record( "midpoint" );
    }

    public void thirdQuartile()
    {
        record( "thirdQuartile" );
    }

    public void complete()
    {
        record( "complete" );
    }

    public void pause()
    {
        record( "pause" );
    }

    public void resume()
    {
        record( "resume" );
    }

    public void skipped()
    {
        record( "skipped" );
    }

    public void adUserInteraction( InteractionType type )
    {
        record( "adUserInteraction(" + type + ")" );
    }

    public void volumeChange( float volume )
    {
        record( "volumeChange(" + volume + ")" );
    }
}
