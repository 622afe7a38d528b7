// Stand-in for the Vungle SDK's Banners class (not the real SDK): a banner load of a non-empty placement id fires onAdLoad, an
// empty one a no-fill error (posted on the main looper); getBanner hands out the loaded banner View once.
package com.vungle.warren;

import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

public final class Banners
{
    private static final Set<String> loaded = new HashSet<>();

    private Banners() {}

    public static void loadBanner( String placementId, BannerAdConfig config, LoadAdCallback callback )
    {
        loadBanner( placementId, null, config, callback );
    }

    /**
     * adMarkup and config are ignored here; the real SDK loads the banner at the configured size.
     */
    public static void loadBanner( final String placementId, String adMarkup, BannerAdConfig config, final LoadAdCallback callback )
    {
        final boolean fills = StandIn.fills( placementId );
        StandIn.post( () -> {
            if ( fills )
            {
                loaded.add( placementId );
                if ( callback != null ) callback.onAdLoad( placementId );
            }
            else if ( callback != null )
                callback.onError( placementId, Vungle.noFill( placementId ) );
        } );
    }

    public static VungleBanner getBanner( String placementId, BannerAdConfig config, PlayAdCallback callback )
    {
        return getBanner( placementId, null, config, callback );
    }

    /** Returns null when no banner is loaded for the placement; the banner's start and view are reported on the main looper. */
    public static VungleBanner getBanner( final String placementId, String adMarkup, BannerAdConfig config, final PlayAdCallback callback )
    {
        if ( Vungle.appContext == null )
            throw new IllegalStateException( "Vungle is not initialised" );
        if ( !loaded.remove( placementId ) )
            return null;
        VungleBanner banner = new VungleBanner( Vungle.appContext );
        if ( callback != null )
        {
            StandIn.post( () -> callback.onAdStart( placementId ) );
            StandIn.post( () -> callback.onAdViewed( placementId ) );
        }
        return banner;
    }
}
