// Stand-in for the Unity Ads SDK's BannerView class (not the real SDK): a plain banner View; a load of a non-empty placement
// id fires loaded, an empty one failed (no fill), posted on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

import standin.StandIn;

public class BannerView extends FrameLayout
{
    public interface IListener
    {
        void onBannerLoaded( BannerView bannerView );

        void onBannerClick( BannerView bannerView );

        void onBannerFailedToLoad( BannerView bannerView, BannerErrorInfo errorInfo );

        void onBannerLeftApplication( BannerView bannerView );
    }

    private final String placementId;
    private IListener listener;

    /**
     * The size is ignored here; the real view loads at the size asked for.
     */
    public BannerView( Activity activity, String placementId, UnityBannerSize size )
    {
        super( activity );
        this.placementId = placementId;
    }

    public void setListener( IListener listener )
    {
        this.listener = listener;
    }

    public void load()
    {
        final boolean fills = StandIn.fills( placementId );
        StandIn.post( () -> {
            IListener l = listener;
            if ( l == null )
                return;
            if ( fills )
                l.onBannerLoaded( this );
            else
                l.onBannerFailedToLoad( this, new BannerErrorInfo( "No fill for placement '" + placementId + "'" ) );
        } );
    }

    public void destroy()
    {
        listener = null;
        removeAllViews();
    }
}
