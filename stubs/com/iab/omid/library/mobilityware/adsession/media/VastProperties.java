// Stand-in for the OM SDK's VastProperties class (not the real SDK): skippability, skip offset, autoplay and position of a video ad.
package com.iab.omid.library.mobilityware.adsession.media;

public final class VastProperties
{
    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties( boolean skippable, float skipOffset, boolean autoPlay, Position position )
    {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia( float skipOffset, boolean autoPlay, Position position )
    {
        return new VastProperties( true, skipOffset, autoPlay, position );
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia( boolean autoPlay, Position position )
    {
        return new VastProperties( false, 0, autoPlay, position );
    }

    @Override
    public String toString()
    {
        return "skippable=" + skippable + ", skipOffset=" + skipOffset + ", autoPlay=" + autoPlay + ", position=" + position;
    }
}
