/*
 * Wraps one MWAdNetController and exposes it to the app: the five-argument constructor builds the
 * controller, and nearly every instance method forwards a call or reads or writes one of its
 * fields. Display calls first store the placement on the controller, then ask it to show the ad,
 * so the placement is shared state that the next call overwrites. Interstitial, rewarded, banner
 * and native ads each use their own placement field. A few static methods set process-wide flags
 * instead.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.MWXSettings;

import java.util.List;

public class AdControl2
{
	/**
	 * Static, so one value is shared by every instance; setBuildType is the only writer shown
	 * here.
	 */
	public static int BuildType = 0;
	/**
	 * Stays null after the no-argument constructor. Only revokeConsent, getGender, getAgeRange and
	 * getNative check for null; the other instance methods dereference it directly, so they need
	 * the five-argument constructor first.
	 */
	private MWAdNetController controller = null;
	public static final String VERSION = "3.2.3";

	public AdControl2()
	{
	}

	/**
	 * Logs VERSION, builds the controller from the given arguments, then copies VERSION onto it so
	 * the controller carries the library version string.
	 */
	public AdControl2( MWActivity act, String paramsName, AdTestListener2 testListener, boolean COPPA, boolean enableFAN )
	{
		Log.i( "AdControl2", "Version=" + VERSION );
		controller = new MWAdNetController( act, paramsName, testListener, COPPA, enableFAN );
		controller.version = VERSION;
	}
	
	public static void setBuildType( int type )
	{
		BuildType = type;
	}

	/**
	 * If MWXSettings.context is unset but UnityAdControl.activity exists, that activity becomes
	 * the context before the ID is read. The assignment stays in place for later callers.
	 */
	public static String getMWXGlobalID()
	{
		if ( MWXSettings.context == null && UnityAdControl.activity != null )
			MWXSettings.context = UnityAdControl.activity;
		return MWIDController.getProdMWXID();
	}

	public void revokeConsent()
	{
		if ( controller != null )
			controller.revokeConsent();
	}

	public static void setAndroidGo()
	{
		MWAdNetController.AndroidGo = true;
	}

	/**
	 * Only reachable from this package or subclasses. It writes the Unity flag and version
	 * straight onto the controller.
	 */
	protected void setUnity( boolean use, String unityMediationVersion )
	{
		controller.unity = use;
		controller.unityVersion = unityMediationVersion;
	}

	public AdParams2 getAdParams()
	{
		return controller.getAdParams();
	}
	
	public MWAdNetController getController()
	{
		return controller;
	}

	public void setLogging( boolean logging )
	{
		MWAdNetController.logging = logging;
	}
	
	public void setAudioManager( AudioManager audioManager )
	{
		controller.audio = audioManager;
	}

	public String getCachedAdInfo()
	{
		return controller.getCachedAdInfo();
	}

	public boolean onBackPressed()
	{
		return controller.onBackPressed();
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data ) {}

	public String getGender()
	{
		if ( controller == null )
			return null;
		return controller.mwGender;
	}

	public String getAgeRange()
	{
		if ( controller == null )
			return null;
		return controller.mwAgeRange;
	}

	public void allowDemographicAds()
	{
		controller.allowDemographicAds();
	}
	
	/**
	 * Uses the rapid delay only before the first ad, and only when that delay is positive.
	 * Example: adsShown 0, rapidAdDelay 5, adDelayTime 30 gives 5. After one ad, or with
	 * rapidAdDelay 0, it gives 30.
	 */
	public int getDisplayTaskDelayTime()
	{
		if ( controller.adsShown == 0 && controller.rapidAdDelay > 0 )
			return controller.rapidAdDelay;
		else
			return controller.adDelayTime;
	}

	public long getMinTime()
	{
		return controller.getMinAdTime();
	}
	public boolean getAdWasDisplayed()
	{
		return controller.adWasDisplayed;
	}

	public boolean isAdDisplaying()
	{
		return controller.isAdDisplaying();
	}

	public String getSDKVersionFromSource( String adNetworkName )
	{
		return controller.getSDKVersionFromSource( adNetworkName );
	}

	public long getLastAdTime()
	{
		return controller.lastAdTime;
	}

	public String getLastAdNets()
	{
		return controller.getLastAdNets();
	}

	public String getAdvertisingID()
	{
		return controller.deviceAdvertisingID;
	}

	public boolean isTimeForAd()
	{
		return controller.isTimeForAd();
	}

	/**
	 * The placement is written before displayAd(true) runs, so the controller sees it during
	 * display. The no-argument overload passes null, which clears any earlier placement.
	 */
	public boolean displayAd( String placement )
	{
		controller.placement = placement;
		return controller.displayAd( true );
	}

	/**
	 * Same placement handling as displayAd. The elapsed seconds go to the controller, which
	 * decides whether enough time has passed.
	 */
	public boolean displayAdTime( int secondsSinceLastAd, String placement )
	{
		controller.placement = placement;
		return controller.displayAdTime( secondsSinceLastAd );
	}

	public boolean displayAd()
	{
		return displayAd( null );
	}

	public boolean displayAdTime( int secondsSinceLastAd )
	{
		return displayAdTime( secondsSinceLastAd, null );
	}

	public boolean isOfferwallAvailable()
	{
		return controller.isOfferwallAvailable();
	}

	public boolean displayOfferwall()
	{
		return controller.displayOfferwall();
	}

	public String getLastDisplayAdNetworkName()
	{
		return controller.getLastDisplayAdNetworkName();
	}

	/**
	 * Rewarded display shares the interstitial placement field, so the two kinds of ads overwrite
	 * each other's placement.
	 */
	public boolean displayRewardedAd( String placement )
	{
		controller.placement = placement;
		return controller.displayRewardedAd();
	}

	/**
	 * The tier name picks which rewarded tier the controller shows. Names come from
	 * getRewardedTierNames.
	 */
	public boolean displayRewardedAdWithTierName( String tierName, String placement )
	{
		controller.placement = placement;
		return controller.displayRewardedAd( tierName );
	}

	public boolean displayRewardedAdWithTierName( String tierName )
	{
		return displayRewardedAdWithTierName( tierName, null );
	}

	public List<String> getRewardedTierNames()
	{
		return controller.getRewardedTierNames();
	}

	public boolean displayRewardedAd()
	{
		return displayRewardedAd( null );
	}

	public String getLastRewardedAdNetworkName()
	{
		return controller.getLastRewardedAdNetworkName();
	}

	public String getLastRewardedAdSourceName()
	{
		return controller.getLastRewardedAdSourceName();
	}

	public boolean getLastRewardedAdClicked()
	{
		return controller.getLastRewardedAdClicked();
	}

	public boolean isRewardedAdAvailable()
	{
		return controller.isRewardedAdAvailable();
	}

	public boolean isRewardedAdAvailable( String tierName )
	{
		return controller.isRewardedAdAvailable( tierName );
	}

	public void activateRewardedAd()
	{
		controller.activateReward();
	}
	
	public void activateRewardedAd( String tierName )
	{
		controller.activateReward( tierName );
	}

	/**
	 * Banners use their own placementBanner field, so this call leaves the interstitial placement
	 * alone.
	 */
	public View getBanner( Activity act, String placement )
	{
		controller.placementBanner = placement;
		return controller.getBanner( act );
	}
	
	public View getBanner( Activity act )
	{
		return getBanner( act, null );
	}

	/**
	 * The banner is cleared first, then its placement is reset, so the next getBanner without a
	 * placement starts from null.
	 */
	public void clearBanner()
	{
		controller.clearBanner();
		controller.placementBanner = null;
	}

	/**
	 * Returns false at once when there is no controller. Otherwise it stores the native placement
	 * and returns the controller's result.
	 */
	public boolean getNative( Activity act, ACNativeAdRequest nativeAdRequest, String placement )
	{
		if ( controller == null )
			return false;
		controller.placementNative = placement;
		return controller.getNative( act, nativeAdRequest );
	}

	public boolean getNative( Activity act, ACNativeAdRequest nativeAdRequest )
	{
		return getNative( act, nativeAdRequest, null );
	}

	public String getBackupInternalURL()
	{
		return controller.backupInternalURL;
	}

	public String getCurrentInternalURL()
	{
		return controller.currentInternalURL;
	}

	public String getCurrentInternalKochavaURL()
	{
		return controller.currentInternalKochavaURL;
	}

	public boolean getInternalAdShowing()
	{
		return controller.internalAdShowing;
	}

	public void setInternalAdShowing( boolean showing )
	{
		controller.internalAdShowing = showing;
	}

	public void internalAdDismiss()
	{
		controller.internalAdDismiss();
	}

	public void optOutCCPA()
	{
		controller.optOutCCPASaleOfData();
	}

	public void optInCCPA()
	{
		controller.optInCCPASaleOfData();
	}

	public void setBannerRefreshTime( int bannerRefreshTime )
	{
		controller.setBannerRefreshTime( bannerRefreshTime );
	}

	/**
	 * The forms without an ad type pass null to the controller. The same applies to
	 * getTotalAdsRevenue below.
	 */
	public int getTotalAdsDisplayed() { return getTotalAdsDisplayed( null ); }
	public int getTotalAdsDisplayed( MWAdNetController.AdTypes adType ) { return controller.getTotalAdsDisplayed( adType ); }
	public double getTotalAdsRevenue() { return getTotalAdsRevenue( null ); }
	public double getTotalAdsRevenue( MWAdNetController.AdTypes adType ) { return controller.getTotalAdsRevenue( adType ); }
	public boolean isInterstitialReady() {return controller.isInterstitialReady();}
	/**
	 * Any Throwable from the controller is caught and its stack trace printed, and the call then
	 * returns false. A crash in that path looks the same to callers as an ad that was not shown.
	 */
	public boolean displayInternalRewardedAd () {
			try {
				return controller.displayInternalRewardedAd();
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		return false;
	}
}
