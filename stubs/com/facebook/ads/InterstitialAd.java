// Stand-in for the Facebook Audience Network SDK's InterstitialAd class (not the real SDK): a load of a non-empty placement id fills, show runs displayed -> impression -> dismissed.
package com.facebook.ads;

import android.content.Context;

import standin.StandIn;

public class InterstitialAd implements Ad
{
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean shown;

    public InterstitialAd( Context context, String placementId )
    {
        this.placementId = placementId;
    }

    public InterstitialLoadConfig buildLoadAdConfig()
    {
        return new InterstitialLoadConfig();
    }

    public void loadAd( InterstitialLoadConfig config )
    {
        final InterstitialAdListener l = config.listener;
        final boolean fills = StandIn.fills( placementId );
        listener = l;
        loaded = false;
        shown = false;
        StandIn.post( () -> {
            if ( fills )
            {
                loaded = true;
                if ( l != null ) l.onAdLoaded( this );
            }
            else if ( l != null )
                l.onError( this, AdError.noFill( placementId ) );
        } );
    }

    public boolean isAdLoaded()
    {
        return loaded;
    }

    /** A shown ad cannot be shown again; it stays invalid until the next load. */
    public boolean isAdInvalidated()
    {
        // Only show() invalidates the ad here, whereas the real SDK also invalidates a loaded ad
        // once it expires.
        return shown;
    }

    public boolean show()
    {
        if ( !loaded )
            return false;
        loaded = false;
        shown = true;
        final InterstitialAdListener l = listener;
        if ( l != null )
        {
            // Display, impression and dismissal are queued back to back at once, whereas the real
            // SDK reports dismissal only when the user closes the ad.
            StandIn.post( () -> l.onInterstitialDisplayed( this ) );
            StandIn.post( () -> l.onLoggingImpression( this ) );
            StandIn.post( () -> l.onInterstitialDismissed( this ) );
        }
        return true;
    }

    public static class InterstitialLoadConfig
    {
        private InterstitialAdListener listener;

        InterstitialLoadConfig() {}

        public InterstitialLoadConfig withAdListener( InterstitialAdListener listener )
        {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadConfig build()
        {
            return this;
        }
    }
}
