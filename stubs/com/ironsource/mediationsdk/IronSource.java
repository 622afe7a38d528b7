// Stand-in for the ironSource SDK's IronSource class (not the real SDK): init reports success; loads fill for a non-empty
// instance id (demand-only) or app key (mediation); shows run opened -> (reward) -> closed; the offerwall is available once
// initialised and each show credits one credit. Every callback is posted on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

public final class IronSource
{
    public enum AD_UNIT
    {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL,
        BANNER
    }

    /** Code of a no-fill error (one of the codes the callers count as no fill). */
    private static final int NO_FILL = 509;
    /** Code of a show with no ad ready. */
    private static final int NOT_READY = 520;

    private static final Map<String, String> metaData = new HashMap<>();
    private static final Map<String, JSONObject> networkData = new HashMap<>();
    private static Boolean consent;
    private static boolean adaptersDebug;
    private static String mediationType;
    private static String userId;
    private static IronSourceSegment segment;
    private static boolean paused;

    private static String appKey;
    private static boolean offerwallInitialized;

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    private static ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;
    private static ISDemandOnlyRewardedVideoListener demandOnlyRewardedVideoListener;
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewardedVideos = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> demandOnlyBanners = new HashMap<>();

    private static int pendingCredits;
    private static int totalCredits;

    private IronSource() {}

    // ---- settings ----

    public static void setConsent( boolean consent )
    {
        IronSource.consent = consent;
    }

    public static void setMetaData( String key, String value )
    {
        metaData.put( key, value );
    }

    public static void setAdaptersDebug( boolean enabled )
    {
        adaptersDebug = enabled;
    }

    public static void setMediationType( String type )
    {
        mediationType = type;
    }

    public static void setUserId( String id )
    {
        userId = id;
    }

    public static void setSegment( IronSourceSegment s )
    {
        segment = s;
    }

    public static void setNetworkData( String network, JSONObject data )
    {
        networkData.put( network, data );
    }

    public static void onResume( Activity activity )
    {
        paused = false;
    }

    public static void onPause( Activity activity )
    {
        paused = true;
    }

    // ---- init ----

    public static void init( Context context, String key, InitializationListener listener )
    {
        appKey = key;
        StandIn.post( () -> {
            initOfferwall();
            if ( listener != null )
                listener.onInitializationComplete();
        } );
    }

    /**
     * Without a listener, this overload only posts offerwall initialisation, and only when
     * OFFERWALL is listed; the other units get no init, unlike the SDK, which initialises each
     * listed unit.
     */
    public static void init( Context context, String key, AD_UNIT... units )
    {
        appKey = key;
        for ( AD_UNIT unit : units )
            if ( unit == AD_UNIT.OFFERWALL )
                StandIn.post( IronSource::initOfferwall );
    }

    /**
     * Only the key is kept: no unit is initialised and no callback fires, and demand-only loads
     * fill from the instance id alone.
     */
    public static void initISDemandOnly( Context context, String key, AD_UNIT... units )
    {
        appKey = key;
    }

    private static void initOfferwall()
    {
        offerwallInitialized = true;
        OfferwallListener l = offerwallListener;
        if ( l != null )
            l.onOfferwallAvailable( true );
    }

    // ---- listeners ----

    public static void setInterstitialListener( InterstitialListener listener )
    {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener( RewardedVideoListener listener )
    {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener( OfferwallListener listener )
    {
        offerwallListener = listener;
    }

    public static void addImpressionDataListener( ImpressionDataListener listener )
    {
        impressionListeners.add( listener );
    }

    public static void setISDemandOnlyInterstitialListener( ISDemandOnlyInterstitialListener listener )
    {
        demandOnlyInterstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener( ISDemandOnlyRewardedVideoListener listener )
    {
        demandOnlyRewardedVideoListener = listener;
    }

    private static IronSourceError noFill( String id )
    {
        return new IronSourceError( NO_FILL, "No fill for '" + id + "'" );
    }

    private static IronSourceError notReady( String id )
    {
        return new IronSourceError( NOT_READY, "No ad ready to show for '" + id + "'" );
    }

    private static void impression( String adUnit, String instanceId )
    {
        // Each impression gets a fresh random UUID made here, not data from a served ad as in the
        // SDK.
        ImpressionData data = new ImpressionData( adUnit, UUID.randomUUID().toString(), instanceId );
        for ( ImpressionDataListener l : impressionListeners )
            l.onImpressionSuccess( data );
    }

    // ---- mediated interstitial ----

    public static void loadInterstitial()
    {
        final String key = appKey;
        final boolean fills = StandIn.fills( key );
        StandIn.post( () -> {
            interstitialReady = fills;
            InterstitialListener l = interstitialListener;
            if ( l == null )
                return;
            if ( fills )
                l.onInterstitialAdReady();
            else
                l.onInterstitialAdLoadFailed( noFill( key ) );
        } );
    }

    public static boolean isInterstitialReady()
    {
        return interstitialReady;
    }

    public static void showInterstitial()
    {
        if ( !interstitialReady )
        {
            final String key = appKey;
            StandIn.post( () -> {
                InterstitialListener l = interstitialListener;
                if ( l != null ) l.onInterstitialAdShowFailed( notReady( key ) );
            } );
            return;
        }
        interstitialReady = false;
        // No ad is displayed, unlike the SDK: the show only posts opened, show succeeded, an
        // impression and closed. Readiness was cleared just before, so a second show fails until
        // the next load.
        StandIn.post( () -> { InterstitialListener l = interstitialListener; if ( l != null ) l.onInterstitialAdOpened(); } );
        StandIn.post( () -> { InterstitialListener l = interstitialListener; if ( l != null ) l.onInterstitialAdShowSucceeded(); } );
        StandIn.post( () -> impression( "interstitial", appKey ) );
        StandIn.post( () -> { InterstitialListener l = interstitialListener; if ( l != null ) l.onInterstitialAdClosed(); } );
    }

    // ---- mediated rewarded video ----

    public static void loadRewardedVideo()
    {
        final boolean fills = StandIn.fills( appKey );
        StandIn.post( () -> {
            rewardedVideoAvailable = fills;
            RewardedVideoListener l = rewardedVideoListener;
            if ( l != null )
                l.onRewardedVideoAvailabilityChanged( fills );
        } );
    }

    public static boolean isRewardedVideoAvailable()
    {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo()
    {
        if ( !rewardedVideoAvailable )
        {
            final String key = appKey;
            StandIn.post( () -> {
                RewardedVideoListener l = rewardedVideoListener;
                if ( l != null ) l.onRewardedVideoAdShowFailed( notReady( key ) );
            } );
            return;
        }
        rewardedVideoAvailable = false;
        StandIn.post( () -> { RewardedVideoListener l = rewardedVideoListener; if ( l != null ) l.onRewardedVideoAdOpened(); } );
        StandIn.post( () -> { RewardedVideoListener l = rewardedVideoListener; if ( l != null ) l.onRewardedVideoAdStarted(); } );
        StandIn.post( () -> impression( "rewarded_video", appKey ) );
        StandIn.post( () -> { RewardedVideoListener l = rewardedVideoListener; if ( l != null ) l.onRewardedVideoAdEnded(); } );
        // The Placement is built with no arguments, while the SDK's placement carries the reward's
        // name and amount.
        StandIn.post( () -> { RewardedVideoListener l = rewardedVideoListener; if ( l != null ) l.onRewardedVideoAdRewarded( new Placement() ); } );
        StandIn.post( () -> { RewardedVideoListener l = rewardedVideoListener; if ( l != null ) l.onRewardedVideoAdClosed(); } );
    }

    // ---- mediated banner ----

    public static IronSourceBannerLayout createBanner( Activity activity, ISBannerSize size )
    {
        // The size is ignored, so every size gives the same empty layout, unlike the SDK, which
        // sizes the banner.
        return new IronSourceBannerLayout( activity );
    }

    /** Fires loaded (with the impression of the shown banner) or failed to the layout's listener. */
    public static void loadBanner( final IronSourceBannerLayout banner )
    {
        final String key = appKey;
        final boolean fills = StandIn.fills( key );
        StandIn.post( () -> {
            if ( banner.destroyed || banner.listener == null )
                return;
            if ( fills )
            {
                banner.listener.onBannerAdLoaded();
                impression( "banner", key );
            }
            else
                banner.listener.onBannerAdLoadFailed( noFill( key ) );
        } );
    }

    public static void destroyBanner( IronSourceBannerLayout banner )
    {
        banner.destroyed = true;
        banner.listener = null;
        banner.removeAllViews();
    }

    // ---- offerwall ----

    public static boolean isOfferwallAvailable()
    {
        return offerwallInitialized;
    }

    /** Runs opened -> credited (one credit per show) -> closed. */
    public static void showOfferwall()
    {
        if ( !offerwallInitialized )
        {
            final String key = appKey;
            StandIn.post( () -> {
                OfferwallListener l = offerwallListener;
                if ( l != null ) l.onOfferwallShowFailed( notReady( key ) );
            } );
            return;
        }
        StandIn.post( () -> { OfferwallListener l = offerwallListener; if ( l != null ) l.onOfferwallOpened(); } );
        StandIn.post( () -> {
            pendingCredits++;
            totalCredits++;
            deliverCredits();
        } );
        StandIn.post( () -> { OfferwallListener l = offerwallListener; if ( l != null ) l.onOfferwallClosed(); } );
    }

    /** Delivers credits not yet accepted by the listener, if there are any. */
    public static void getOfferwallCredits()
    {
        StandIn.post( IronSource::deliverCredits );
    }

    private static void deliverCredits()
    {
        OfferwallListener l = offerwallListener;
        if ( l == null || pendingCredits == 0 )
            return;
        // The third argument is always false here. Credits stay pending until the listener returns
        // true, so a later getOfferwallCredits hands over the same count again.
        if ( l.onOfferwallAdCredited( pendingCredits, totalCredits, false ) )
            pendingCredits = 0;
    }

    // ---- demand-only interstitial ----

    public static void loadISDemandOnlyInterstitial( Activity activity, final String instanceId )
    {
        final boolean fills = StandIn.fills( instanceId );
        StandIn.post( () -> {
            ISDemandOnlyInterstitialListener l = demandOnlyInterstitialListener;
            if ( fills )
            {
                readyInterstitials.add( instanceId );
                if ( l != null ) l.onInterstitialAdReady( instanceId );
            }
            else if ( l != null )
                l.onInterstitialAdLoadFailed( instanceId, noFill( instanceId ) );
        } );
    }

    public static boolean isInterstitialPlacementCapped( String placementName )
    {
        // Always false, while the SDK reports whether the placement's configured capping or pacing
        // has been reached.
        return false;   // the stand-in has no capping rules
    }

    public static void showISDemandOnlyInterstitial( final String instanceId )
    {
        if ( !readyInterstitials.remove( instanceId ) )
        {
            StandIn.post( () -> {
                ISDemandOnlyInterstitialListener l = demandOnlyInterstitialListener;
                if ( l != null ) l.onInterstitialAdShowFailed( instanceId, notReady( instanceId ) );
            } );
            return;
        }
        StandIn.post( () -> { ISDemandOnlyInterstitialListener l = demandOnlyInterstitialListener; if ( l != null ) l.onInterstitialAdOpened( instanceId ); } );
        StandIn.post( () -> { ISDemandOnlyInterstitialListener l = demandOnlyInterstitialListener; if ( l != null ) l.onInterstitialAdClosed( instanceId ); } );
    }

    // ---- demand-only rewarded video ----

    public static void loadISDemandOnlyRewardedVideo( Activity activity, final String instanceId )
    {
        final boolean fills = StandIn.fills( instanceId );
        StandIn.post( () -> {
            ISDemandOnlyRewardedVideoListener l = demandOnlyRewardedVideoListener;
            if ( fills )
            {
                readyRewardedVideos.add( instanceId );
                if ( l != null ) l.onRewardedVideoAdLoadSuccess( instanceId );
            }
            else if ( l != null )
                l.onRewardedVideoAdLoadFailed( instanceId, noFill( instanceId ) );
        } );
    }

    public static boolean isRewardedVideoPlacementCapped( String placementName )
    {
        // This follows StandIn.fail and not any placement's capping, so every placement name, even
        // null, is capped while that flag is set.
        return StandIn.fail;   // the stand-in has no capping rules of its own
    }

    public static void showISDemandOnlyRewardedVideo( final String instanceId )
    {
        if ( !readyRewardedVideos.remove( instanceId ) )
        {
            StandIn.post( () -> {
                ISDemandOnlyRewardedVideoListener l = demandOnlyRewardedVideoListener;
                if ( l != null ) l.onRewardedVideoAdShowFailed( instanceId, notReady( instanceId ) );
            } );
            return;
        }
        StandIn.post( () -> { ISDemandOnlyRewardedVideoListener l = demandOnlyRewardedVideoListener; if ( l != null ) l.onRewardedVideoAdOpened( instanceId ); } );
        StandIn.post( () -> { ISDemandOnlyRewardedVideoListener l = demandOnlyRewardedVideoListener; if ( l != null ) l.onRewardedVideoAdRewarded( instanceId ); } );
        StandIn.post( () -> { ISDemandOnlyRewardedVideoListener l = demandOnlyRewardedVideoListener; if ( l != null ) l.onRewardedVideoAdClosed( instanceId ); } );
    }

    // ---- demand-only banner ----

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly( Activity activity, ISBannerSize size )
    {
        return new ISDemandOnlyBannerLayout( activity );
    }

    /** Fires loaded then shown, or failed, to the layout's listener. */
    public static void loadISDemandOnlyBanner( Activity activity, final ISDemandOnlyBannerLayout banner, final String instanceId )
    {
        demandOnlyBanners.put( instanceId, banner );
        final boolean fills = StandIn.fills( instanceId );
        StandIn.post( () -> {
            ISDemandOnlyBannerListener l = banner.getBannerDemandOnlyListener();
            if ( l == null || demandOnlyBanners.get( instanceId ) != banner )
                return;
            if ( fills )
            {
                l.onBannerAdLoaded( instanceId );
                l.onBannerAdShown( instanceId );
            }
            else
                l.onBannerAdLoadFailed( instanceId, noFill( instanceId ) );
        } );
    }

    public static void destroyISDemandOnlyBanner( String instanceId )
    {
        ISDemandOnlyBannerLayout banner = demandOnlyBanners.remove( instanceId );
        if ( banner != null )
        {
            banner.setBannerDemandOnlyListener( null );
            banner.removeAllViews();
        }
    }
}
