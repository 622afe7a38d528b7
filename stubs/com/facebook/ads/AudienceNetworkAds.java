// Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds class (not the real SDK): initialisation, which reports success on the main looper.
package com.facebook.ads;

import android.content.Context;

import standin.StandIn;

public final class AudienceNetworkAds
{
    private static boolean initialized;

    private AudienceNetworkAds() {}

    public interface InitListener
    {
        void onInitialized( InitResult result );
    }

    /**
     * Unlike the real SDK's InitResult, this one offers no isSuccess() or getMessage(), so
     * receiving it is the only sign of success.
     */
    public static final class InitResult
    {
        InitResult() {}
    }

    public static boolean isInitialized( Context context )
    {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings( Context context )
    {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder
    {
        private InitListener listener;

        InitSettingsBuilder() {}

        public InitSettingsBuilder withInitListener( InitListener listener )
        {
            this.listener = listener;
            return this;
        }

        public void initialize()
        {
            final InitListener l = listener;
            StandIn.post( () -> {
                initialized = true;
                if ( l != null )
                    l.onInitialized( new InitResult() );
            } );
        }
    }
}
