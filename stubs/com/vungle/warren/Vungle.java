// Stand-in for the Vungle SDK's Vungle class (not the real SDK): init reports success (an error while StandIn.fail); a load
// of a non-empty placement id fills, an empty one reports a no-fill error; play runs start -> viewed -> rewarded -> end; all
// posted on the main looper.
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

public final class Vungle
{
    public enum Consent
    {
        OPTED_IN,
        OPTED_OUT
    }

    /** Error code the stand-in gives a load that does not fill. */
    static final int NO_FILL = 1;
    /** Error code the stand-in gives a play of a placement with no ad loaded. */
    static final int NOT_READY = 2;

    /** Application context kept by init; banners are made with it. */
    static Context appContext;
    private static boolean initialized;
    private static Consent consent;
    private static String consentMessageVersion;
    private static Consent ccpaStatus;
    private static final Set<String> loaded = new HashSet<>();

    private Vungle() {}

    /**
     * appId is ignored here; the real SDK initializes against that app id.
     */
    public static void init( String appId, Context context, final InitCallback callback )
    {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final boolean fails = StandIn.fail;
        StandIn.post( () -> {
            initialized |= !fails;
            if ( callback != null && fails )
                callback.onError( new VungleException( 0, "Start failed" ) );
            else if ( callback != null )
                callback.onSuccess();
        } );
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void updateConsentStatus( Consent status, String messageVersion )
    {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    public static void updateCCPAStatus( Consent status )
    {
        ccpaStatus = status;
    }

    static VungleException noFill( String placementId )
    {
        return new VungleException( NO_FILL, "No fill for placement '" + placementId + "'" );
    }

    public static void loadAd( final String placementId, final LoadAdCallback callback )
    {
        final boolean fills = StandIn.fills( placementId );
        StandIn.post( () -> {
            if ( fills )
            {
                loaded.add( placementId );
                if ( callback != null ) callback.onAdLoad( placementId );
            }
            else if ( callback != null )
                callback.onError( placementId, noFill( placementId ) );
        } );
    }

    public static boolean canPlayAd( String placementId )
    {
        return loaded.contains( placementId );
    }

    /**
     * config is ignored here; the real SDK applies its play settings.
     */
    public static void playAd( final String placementId, AdConfig config, final PlayAdCallback callback )
    {
        if ( !loaded.remove( placementId ) )
        {
            if ( callback != null )
                StandIn.post( () -> callback.onError( placementId,
                        new VungleException( NOT_READY, "No ad loaded for placement '" + placementId + "'" ) ) );
            return;
        }
        if ( callback == null )
            return;
        StandIn.post( () -> callback.onAdStart( placementId ) );
        StandIn.post( () -> callback.onAdViewed( placementId ) );
        StandIn.post( () -> callback.onAdRewarded( placementId ) );
        StandIn.post( () -> callback.onAdEnd( placementId, true, false ) );
        StandIn.post( () -> callback.onAdEnd( placementId ) );
    }
}
