// Stand-in for the ironSource SDK's ISDemandOnlyBannerLayout class (not the real SDK): a plain banner View holding its demand-only listener.
package com.ironsource.mediationsdk.demandOnly;

import android.content.Context;
import android.widget.FrameLayout;

public class ISDemandOnlyBannerLayout extends FrameLayout
{
    private ISDemandOnlyBannerListener listener;

    public ISDemandOnlyBannerLayout( Context context )
    {
        super( context );
    }

    public void setBannerDemandOnlyListener( ISDemandOnlyBannerListener listener )
    {
        this.listener = listener;
    }

    /** The listener now set (null once the banner is destroyed); read by the IronSource stand-in. */
    public ISDemandOnlyBannerListener getBannerDemandOnlyListener()
    {
        return listener;
    }
}
