// Stand-in for the Vungle SDK's VungleBanner class (not the real SDK): a plain banner View handed out by Banners.getBanner.
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBanner extends FrameLayout
{
    VungleBanner( Context context )
    {
        super( context );
    }

    public void destroyAd()
    {
        removeAllViews();
    }
}
