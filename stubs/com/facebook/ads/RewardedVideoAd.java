// Stand-in for the Facebook Audience Network SDK's RewardedVideoAd class (not the real SDK): a load of a non-empty placement id fills, show runs impression -> completed (reward) -> closed.
package com.facebook.ads;

import android.content.Context;

import standin.StandIn;

public class RewardedVideoAd implements Ad
{
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd( Context context, String placementId )
    {
        this.placementId = placementId;
    }

    public RewardedVideoLoadConfig buildLoadAdConfig()
    {
        return new RewardedVideoLoadConfig();
    }

    public void loadAd( RewardedVideoLoadConfig config )
    {
        final RewardedVideoAdListener l = config.listener;
        final boolean fills = StandIn.fills( placementId );
        listener = l;
        loaded = false;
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

    public boolean show()
    {
        if ( !loaded )
            return false;
        loaded = false;
        final RewardedVideoAdListener l = listener;
        if ( l != null )
        {
            // Impression, completion and close are queued at once, so every show rewards, whereas
            // the real SDK reports completion only after the video plays through and close when
            // the user leaves it.
            StandIn.post( () -> l.onLoggingImpression( this ) );
            StandIn.post( l::onRewardedVideoCompleted );
            StandIn.post( l::onRewardedVideoClosed );
        }
        return true;
    }

    public static class RewardedVideoLoadConfig
    {
        private RewardedVideoAdListener listener;

        RewardedVideoLoadConfig() {}

        public RewardedVideoLoadConfig withAdListener( RewardedVideoAdListener listener )
        {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadConfig build()
        {
            return this;
        }
    }
}
