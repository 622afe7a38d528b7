// Stand-in for the Unity Ads SDK's UnityAds class (not the real SDK): initialize completes on the main looper; a load of a
// non-empty placement id fills, an empty one reports NO_FILL; show runs start -> complete(COMPLETED) (fails while StandIn.fail),
// posted on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

public final class UnityAds
{
    public enum UnityAdsLoadError
    {
        NO_FILL
    }

    /** The stand-in names no show errors; a show of a placement that is not loaded reports a null error and a message. */
    public enum UnityAdsShowError
    {
    }

    public enum UnityAdsShowCompletionState
    {
        COMPLETED
    }

    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {}

    public static boolean isSupported()
    {
        return true;
    }

    public static String getVersion()
    {
        return "stand-in";
    }

    /**
     * gameId and testMode are ignored here, unlike the real SDK.
     */
    public static void initialize( Context context, String gameId, boolean testMode )
    {
        StandIn.post( () -> initialized = true );
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void load( final String placementId, final IUnityAdsLoadListener listener )
    {
        final boolean fills = StandIn.fills( placementId );
        StandIn.post( () -> {
            if ( fills )
            {
                loaded.add( placementId );
                if ( listener != null ) listener.onUnityAdsAdLoaded( placementId );
            }
            else if ( listener != null )
                listener.onUnityAdsFailedToLoad( placementId, UnityAdsLoadError.NO_FILL, "No fill for placement '" + placementId + "'" );
        } );
    }

    /**
     * The activity is ignored here; the real SDK shows the ad in it.
     */
    public static void show( Activity activity, final String placementId, final IUnityAdsShowListener listener )
    {
        if ( !loaded.remove( placementId ) || StandIn.fail )
        {
            if ( listener != null )
                StandIn.post( () -> listener.onUnityAdsShowFailure( placementId, null, "Placement '" + placementId + "' is not ready" ) );
            return;
        }
        if ( listener == null )
            return;
        StandIn.post( () -> listener.onUnityAdsShowStart( placementId ) );
        StandIn.post( () -> listener.onUnityAdsShowComplete( placementId, UnityAdsShowCompletionState.COMPLETED ) );
    }
}
