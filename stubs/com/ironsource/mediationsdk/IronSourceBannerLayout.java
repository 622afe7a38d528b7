// Stand-in for the ironSource SDK's IronSourceBannerLayout class (not the real SDK): a plain banner View holding its listener.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout
{
    BannerListener listener;
    boolean destroyed;

    IronSourceBannerLayout( Context context )
    {
        super( context );
    }

    public void setBannerListener( BannerListener listener )
    {
        this.listener = listener;
    }
}
