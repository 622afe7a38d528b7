// Stand-in for the Facebook Audience Network SDK's AdView class (not the real SDK): a plain banner View; a load of a non-empty placement id fires loaded, an empty one an error.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.StandIn;

public class AdView extends FrameLayout implements Ad
{
    private final String placementId;
    private AdListener listener;
    private boolean destroyed;

    public AdView( Context context, String placementId, AdSize adSize )
    {
        super( context );
        this.placementId = placementId;
    }

    public AdViewLoadConfig buildLoadAdConfig()
    {
        return new AdViewLoadConfig();
    }

    public void loadAd( AdViewLoadConfig config )
    {
        listener = config.listener;
        final boolean fills = StandIn.fills( placementId );
        StandIn.post( () -> {
            AdListener l = listener;
            if ( destroyed || l == null )
                return;
            if ( fills )
                l.onAdLoaded( this );
            else
                l.onError( this, AdError.noFill( placementId ) );
        } );
    }

    /** Stops further callbacks and empties the view. */
    public void destroy()
    {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    public static class AdViewLoadConfig
    {
        private AdListener listener;
        private String bid;

        AdViewLoadConfig() {}

        public AdViewLoadConfig withAdListener( AdListener listener )
        {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig withBid( String bid )
        {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build()
        {
            return this;
        }
    }
}
