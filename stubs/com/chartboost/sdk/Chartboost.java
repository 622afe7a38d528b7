// Stand-in for the Chartboost SDK's Chartboost (not the real SDK): starting reports didInitialize;
// caching a non-empty location caches it, an empty one reports no ad found; showing a cached ad
// reports display, (completion for rewarded video,) close and dismiss. Every delegate call is
// posted on the main looper to the delegate set at that time. Settings are only remembered.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

public final class Chartboost
{
	public enum CBFramework { CBFrameworkUnity }

	private static volatile ChartboostDelegate delegate;
	private static final Set<String> interstitials = Collections.synchronizedSet( new HashSet<>() );
	private static final Set<String> rewardedVideos = Collections.synchronizedSet( new HashSet<>() );
	private static volatile boolean showing;

	private static GDPR gdprConsent;
	private static CCPA ccpaConsent;
	private static boolean autoCacheAds;
	private static boolean prefetchVideoContent;
	private static CBFramework framework;
	private static String frameworkVersion;

	private Chartboost() {}

	/**
	 * This stub always returns a fixed string, where the real Chartboost returns its SDK version.
	 */
	public static String getSDKVersion()
	{
		return "stand-in";
	}

	public static void addDataUseConsent( Context context, GDPR consent )
	{
		gdprConsent = consent;
	}

	public static void addDataUseConsent( Context context, CCPA consent )
	{
		ccpaConsent = consent;
	}

	public static void setAutoCacheAds( boolean autoCache )
	{
		autoCacheAds = autoCache;
	}

	public static void setShouldPrefetchVideoContent( boolean prefetch )
	{
		prefetchVideoContent = prefetch;
	}

	public static void setFramework( CBFramework cbFramework, String version )
	{
		framework = cbFramework;
		frameworkVersion = version;
	}

	public static void setDelegate( ChartboostDelegate chartboostDelegate )
	{
		delegate = chartboostDelegate;
	}

	public static void startWithAppId( Context context, String appId, String appSignature )
	{
		post( () -> delegate.didInitialize() );
	}

	public static void cacheInterstitial( final String location )
	{
		ChartboostDelegate d = delegate;
		if (d != null && !d.shouldRequestInterstitial( location ))
			return;
		if (StandIn.fills( location ))
		{
			StandIn.post( () -> interstitials.add( location ) );
			post( () -> delegate.didCacheInterstitial( location ) );
		}
		else
			post( () -> delegate.didFailToLoadInterstitial( location, CBError.CBImpressionError.NO_AD_FOUND ) );
	}

	public static void cacheRewardedVideo( final String location )
	{
		if (StandIn.fills( location ))
		{
			StandIn.post( () -> rewardedVideos.add( location ) );
			post( () -> delegate.didCacheRewardedVideo( location ) );
		}
		else
			post( () -> delegate.didFailToLoadRewardedVideo( location, CBError.CBImpressionError.NO_AD_FOUND ) );
	}

	public static boolean hasInterstitial( String location )
	{
		return interstitials.contains( location );
	}

	public static boolean hasRewardedVideo( String location )
	{
		return rewardedVideos.contains( location );
	}

	public static void showInterstitial( final String location )
	{
		ChartboostDelegate d = delegate;
		if (!interstitials.contains( location ))
		{
			post( () -> delegate.didFailToLoadInterstitial( location, CBError.CBImpressionError.NO_AD_FOUND ) );
			return;
		}
		if (d != null && !d.shouldDisplayInterstitial( location ))
			return;
		interstitials.remove( location );
		showing = true;
		post( () -> delegate.didDisplayInterstitial( location ) );
		post( () -> delegate.didCloseInterstitial( location ) );
		StandIn.post( () -> showing = false );
		post( () -> delegate.didDismissInterstitial( location ) );
	}

	public static void showRewardedVideo( final String location )
	{
		ChartboostDelegate d = delegate;
		if (!rewardedVideos.contains( location ))
		{
			post( () -> delegate.didFailToLoadRewardedVideo( location, CBError.CBImpressionError.NO_AD_FOUND ) );
			return;
		}
		if (d != null && !d.shouldDisplayRewardedVideo( location ))
			return;
		rewardedVideos.remove( location );
		showing = true;
		post( () -> delegate.willDisplayVideo( location ) );
		// The stand-in has no reward amount configured, so the completion carries 0.
		post( () -> delegate.didCompleteRewardedVideo( location, 0 ) );
		post( () -> delegate.didCloseRewardedVideo( location ) );
		StandIn.post( () -> showing = false );
		post( () -> delegate.didDismissRewardedVideo( location ) );
	}

	/** True while an ad is on screen: the back press is the ad's, whose close is already on its way. */
	public static boolean onBackPressed()
	{
		return showing;
	}

	/** Posts a delegate call on the main looper, made only if a delegate is set by then. */
	private static void post( Runnable call )
	{
		StandIn.post( () -> {
			if (delegate != null)
				call.run();
		} );
	}
}
