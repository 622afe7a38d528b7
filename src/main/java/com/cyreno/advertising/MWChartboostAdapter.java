/*
 * Adapts the Chartboost SDK to the MWAdNetAdapter contract for interstitial, rewarded-video and
 * banner ads, using netID as the Chartboost location. adapterInit reads the app credentials and
 * registers the adapter in a static map. startNet starts the SDK once per process, and the first
 * adapter's delegate receives the SDK callbacks and forwards them by location to the matching
 * adapter. request and getBanner do nothing until didInitialize sets the shared initialized flag.
 * Interstitials flow through request, display and the delegate callbacks; banners flow through
 * getBanner, onAdCached, getBannerView and clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostBanner;
import com.chartboost.sdk.ChartboostBannerListener;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostClickError;
import com.chartboost.sdk.Events.ChartboostClickEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;

import java.util.HashMap;

import org.json.JSONObject;

public class MWChartboostAdapter extends MWAdNetAdapter implements ChartboostBannerListener {
	
	// A hash table of all of the chartBoost adapters keyed by ad location.
	// Used by the chartBoostDelegate to forward delegate calls to the adapter of that location.
	private static HashMap<String,MWChartboostAdapter> chartboostAdapters;
	
	private static boolean initialized;  // one time initialized in didInitialize()
	private static boolean started; // startNet has been called
	private boolean primary; // this adapter started the Chartboost SDK
	private boolean adShowing; // an ad is showing
	private String appID;
	private String appSignature;
	private ChartboostDelegate cbDelegate;
	/**
	 * Set by display and cleared by the first shouldDisplay callback for this location, so the SDK
	 * gets true once per display call and false for any show this adapter did not start.
	 */
	private boolean chartboostShouldShow;
	/**
	 * needReward and rewardDismissed let the reward be granted whichever of completion and
	 * dismissal arrives first; display resets both.
	 */
	private boolean needReward;
	private boolean rewardDismissed;
	/**
	 * bannerAd and bannerView hold a banner being cached; getBannerView moves them into displayAd
	 * and displayView, so one banner can load while another is shown.
	 */
	private ChartboostBanner bannerAd;
	private ChartboostBanner displayAd;
	private FrameLayout bannerView;
    private FrameLayout displayView;  // banner view currently displayed
    /**
     * Counts banner cache failures; onAdCached disables the adapter once this exceeds attempts.
     */
    private int bannerErrors;

	/**
	 * getString throws when a key is absent, and the empty catch leaves the field null. The null
	 * checks below then mark the adapter unusable and log the source name.
	 */
	@Override
	public void adapterInit(JSONObject source) {
		netName = "Chartboost";
		tdPlacementID = netID;  // used in the TD shadow report

		try {
			appID = source.getString("appid");
		}
		catch (Throwable t) { }
		if (appID == null) {
			unusable = true; 
			controller.logConfigError("appid missing source=" + sourceName);
			return;
		}
		try {
			appSignature = source.getString("appsignature");
		}
		catch (Throwable t) { }
		if (appSignature == null) {
			unusable = true; 
			controller.logConfigError("appsignature missing source=" + sourceName);
			return;
		}
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            unusable = true;  // Chartboost not supported before Android 5.0
            return;
        }

        if (chartboostAdapters == null)
			chartboostAdapters = new HashMap<String,MWChartboostAdapter>();
		// Keyed by netID so the primary delegate can route a callback for this location here. A
		// later adapter with the same netID replaces this entry.
		chartboostAdapters.put(netID, this);

		bannerErrors = 0;
	}
	
	@Override
	public String getSDKVersion() {
		return (Chartboost.getSDKVersion());
	}
	
	/**
	 * Downgrades consent in the regime that applies: GDPR falls back to non-behavioral, and
	 * otherwise CCPA is set to opt-out of sale.
	 */
	@Override
	public void revokeConsent() {
		if (controller.subjectToGDPR)
			Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
		else
			Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
	}

    /**
     * Each adapter builds its own delegate, but only the first call (which sets started and
     * primary) sends consent, starts the SDK and installs its delegate. Every call returns true.
     */
    @Override
	public boolean startNet() {
		cbDelegate = new chartBoostDelegate();

		if (!started) {
			started = true;
			primary = true;
			
			if (controller.subjectToGDPR) {
				if (controller.consentObtained)
					Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
				else
					Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
			}
			else {
				String ccpaPS = controller.getCCPAPrivacyString();
				// A four-character CCPA string whose third character is 'Y' (e.g. "1YYN") maps to
				// opt-out. A null string, a string of another length, or any other value is sent as
				// opt-in.
				if (ccpaPS != null && ccpaPS.length() == 4 && ccpaPS.charAt(2) == 'Y')
					Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
				else
					Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
			}
			// Turning auto-caching off means ads are fetched only when request asks for them by
			// location.
			Chartboost.setAutoCacheAds(false); 

			Chartboost.setShouldPrefetchVideoContent(false);
			Chartboost.startWithAppId(activity, appID, appSignature);
			Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity,
					controller.unityVersion);
			Chartboost.setDelegate(cbDelegate);

			Chartboost.setAutoCacheAds(false);
		}
		return (true); 
	}

	/**
	 * Returns false until the SDK has reported didInitialize. Otherwise it starts caching at the
	 * netID location, and the result arrives later through didCache... or didFailToLoad... on the
	 * delegate.
	 */
	@Override
	public boolean request() {
		if (!initialized) {
			log("Not initialized");
			return (false);
		}

		if (rewarded)
			Chartboost.cacheRewardedVideo(netID);
		else
			Chartboost.cacheInterstitial(netID);
		return (true);
	}

	@Override
    public boolean supportsBanners() {
	    return (true);
    }
	
	/**
	 * The SDK is asked per location. Any exception from the query counts as not ready.
	 */
	@Override
    public boolean isAdReady() {
		try {
			if (rewarded)
				return (Chartboost.hasRewardedVideo(netID));
			else
				return (Chartboost.hasInterstitial(netID));
		}
		catch (Throwable t) {
			return (false);
		}
	}
	

	/**
	 * The reward flags are reset before readiness is checked, so state left from an earlier show
	 * cannot grant or hold back this show's reward.
	 */
	@Override
	public boolean display() {
		needReward = rewardDismissed = false;

		if (!isAdReady())
			return (false);
		
		adShowing = true;
		chartboostShouldShow = true;
		// Interstitials also silence the other ad that is getting ready, through the controller,
		// before the SDK show call.
		controller.setNoStartStop();
		if (rewarded)
			Chartboost.showRewardedVideo(netID);
		else {
			// silence other ad getting ready to display
			controller.silenceForDSP(netName, null);
			Chartboost.showInterstitial(netID);
		}
		return (true);
	}

	@Override
	public void onPause() {
		if (enabled) {
			if (primary)
			;
		}
	}

	@Override
	public void onResume() {
		if (enabled) {
			if (primary)
			;
		}
	}
	
	@Override
	public void onStart() {
		if (enabled) {
			if (primary)
			;
		}
	}
		
	@Override
	public void onStop() {
		if (enabled) {
			if (primary)
			;
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Back presses reach the SDK only while this adapter's ad is up. Otherwise the host
		// handles them.
		if (enabled && adShowing)
			return (Chartboost.onBackPressed());
		else
			return (false);
	}

	/**
	 * Each handler routes the same way. A null location or this netID is handled on the enclosing
	 * adapter. Another registered location goes to that adapter's delegate, whose netID matches,
	 * so it handles the call itself. An unknown location falls back to the enclosing adapter.
	 */
	private class chartBoostDelegate extends ChartboostDelegate {
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			// Returns true only once per display call: the flag is cleared here, so a second query
			// for the same show returns false.
			if (location == null || location.equals(netID)) {
				if (chartboostShouldShow) {
					chartboostShouldShow = false;
					return (true);
				}
				else
					return (false);
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					if (chartboostShouldShow) {
						chartboostShouldShow = false;
						return (true);
					}
					else
						return (false);
				}
				else
					return (adapter.cbDelegate.shouldDisplayInterstitial(location));
			}
		}

		@Override
		public void didDisplayInterstitial(String location) {
		}

		@Override
		public void willDisplayVideo(String location) {
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			if (location == null || location.equals(netID)) {
				if (chartboostShouldShow) {
					chartboostShouldShow = false;
					return (true);
				}
				else
					return (false);
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					if (chartboostShouldShow) {
						chartboostShouldShow = false;
						return (true);
					}
					else
						return (false);
				}
				else
					return (adapter.cbDelegate.shouldDisplayRewardedVideo(location));
			}
		}

		@Override
		public boolean shouldRequestInterstitial(String location) {
			return (true);
		}

		@Override
		public void didInitialize() {
			log("didInitialize");
			// initialized is static, so one callback enables request and getBanner on every
			// Chartboost adapter.
			initialized = true;
		}

		@Override
		public void didCacheInterstitial(String location) {
			if (location == null || location.equals(netID)) {
				requestSuccess();
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					requestSuccess();
				}
				else
					adapter.cbDelegate.didCacheInterstitial(location);
			}
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			if (location == null || location.equals(netID)) {
				// adShowing separates the two failure cases. A failure during a show closes it out
				// and disables the adapter; a failure while caching reports a request error.
				if (adShowing) {
					log("error while displaying ad: " + error.toString());
					adShowing = false;
					adDismissed();
					disableAdapter();
				}
				else {
					requestError();
				}
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					if (adShowing) {
						log("error while displaying ad: " + error.toString());
						adShowing = false;
						adDismissed();
						disableAdapter();
					}
					else {
						requestError();
					}
				}
				else {
					adapter.cbDelegate.didFailToLoadInterstitial(location, error);
				}
			}
		}

		@Override
		public void didDismissInterstitial(String location) {
			// Dismiss reports adDismissed to the base class; didCloseInterstitial below only
			// clears adShowing.
			if (location == null || location.equals(netID)) {
				adShowing = false;
				adDismissed();
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					adShowing = false;
					adDismissed();
				}
				else
					adapter.cbDelegate.didDismissInterstitial(location);
			}
		}

		@Override
		public void didCloseInterstitial(String location) {
			if (location == null || location.equals(netID)) {
				adShowing = false;
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					adShowing = false;
				}
				else
					adapter.cbDelegate.didCloseInterstitial(location);
			}
		}

		@Override
		public void didClickInterstitial(String location) {
			if (location == null || location.equals(netID)) {
				reportClick();
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					reportClick();
				}
				else
					adapter.cbDelegate.didClickInterstitial(location);
			}
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			// A null adapter map is also handled locally here, before get is called on it.
			if (location == null || location.equals(netID) || chartboostAdapters == null) {
				requestSuccess();
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					requestSuccess();
				}
				else
					adapter.cbDelegate.didCacheRewardedVideo(location);
			}
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			if (location == null || location.equals(netID)) {
				if (adShowing) {
					log("error while displaying rewarded ad: " + error.toString());
					adShowing = false;
					adDismissed();
					disableAdapter();
				}
				else {
					requestError();
				}
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					if (adShowing) {
						log("error while displaying rewarded ad: " + error.toString());
						adShowing = false;
						adDismissed();
						disableAdapter();
					}
					else {
						requestError();
					}
				}
				else
					adapter.cbDelegate.didFailToLoadRewardedVideo(location, error);
			}
		}

		/**
		 * Completion and dismissal can come in either order. Complete then dismiss: needReward is
		 * true, so adRewarded runs here. Dismiss then complete: rewardDismissed is set here, and
		 * didCompleteRewardedVideo calls adRewarded. Either way the reward is granted once, and
		 * only when the adapter is rewarded.
		 */
		@Override
		public void didDismissRewardedVideo(String location) {
			if (location == null || location.equals(netID)) {
				adShowing = false;
				adDismissed();
				if (rewarded) {
					if (needReward)
						adRewarded();
					else
						rewardDismissed = true;
				}
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					adShowing = false;
					adDismissed();
					if (rewarded) {
						if (needReward)
							adRewarded();
						else
							rewardDismissed = true;
					}
				}
				else
					adapter.cbDelegate.didDismissRewardedVideo(location);
			}
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			if (location == null || location.equals(netID)) {
				adShowing = false;
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					adShowing = false;
				}
				else
					adapter.cbDelegate.didCloseRewardedVideo(location);
			}
		}

		@Override
		public void didClickRewardedVideo(String location) {
			if (location == null || location.equals(netID)) {
				reportClick();
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					reportClick();
				}
				else
					adapter.cbDelegate.didClickRewardedVideo(location);
			}
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			// The other half of the reward handshake: a dismissal already seen grants the reward
			// now, otherwise needReward waits for the dismiss. The reward amount from the SDK is
			// not used.
			if (location == null || location.equals(netID)) {
				if (rewarded) {
					if (rewardDismissed)
						adRewarded();
					else
						needReward = true;
				}
			}
			else {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter == null || adapter.cbDelegate == null) {
					if (rewarded) {
						if (rewardDismissed)
							adRewarded();
						else
							needReward = true;
					}
				}
				else
					adapter.cbDelegate.didCompleteRewardedVideo(location, reward);
			}
		}
		
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
		}
	}

    @Override
    public void onAdShown(ChartboostShowEvent event, ChartboostShowError error) {
    }

    /**
     * Receives the banner cache result from the ChartboostBanner built in getBanner; responseTime
     * is measured from requestStartTime.
     */
    @Override
    public void onAdCached(ChartboostCacheEvent event, ChartboostCacheError error) {
		responseTime = System.currentTimeMillis() - requestStartTime;
		if (error != null) {
			log("onAdCached=" + error.code);
			bannerErrors++;
			// For example, with attempts at 2 the third failed banner disables the adapter. The
			// pending banner is dropped and its listener detached either way, so the next
			// getBanner starts fresh.
			if (bannerErrors > attempts)
				disableAdapter();
			bannerView = null;
			bannerAd.setListener(null);
			bannerAd = null;
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		}
		else if (activeTier != null)
			activeTier.bannerLoaded(this);
    }

    @Override
    public void onAdClicked(ChartboostClickEvent event, ChartboostClickError error) {
    	clicked = true;
    }

    @Override
    public boolean doesNotifyOfReward() {
	    return (true);
    }

    /**
     * Moves the cached banner into the displayed pair and shows it. This needs a prior successful
     * getBanner, because bannerAd must be non-null here. Clearing the pending fields lets
     * getBanner prepare the next banner.
     */
    @Override
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		
		displayView = bannerView;
		bannerView = null;
		displayAd = bannerAd;
		bannerAd = null;
		
		displayAd.show();
		return (displayView);
	}
	
	/**
	 * Uses the system display density. For example, at density 2.0, 320 dp becomes 640 px and 50
	 * dp becomes 100 px; the int cast truncates any fraction.
	 */
	private int dpToPx(int dp) {
	    return ((int) (dp * Resources.getSystem().getDisplayMetrics().density));
	}

	@Override
	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
	        if (!initialized)
	        	return (false);
	        
	        LinearLayout.LayoutParams bannerParams; 
	        // Tablets get a 728x90 dp leaderboard and phones a 320x50 dp standard banner; the
	        // layout size matches the banner size passed to the SDK.
	        if (MWAdNetController.tablet) {
	        	bannerParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));  // tablet
	        	bannerAd = new ChartboostBanner(this.activity, netID, BannerSize.LEADERBOARD, this);
	        }
	        else {
	        	bannerParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));  // phone
	        	bannerAd = new ChartboostBanner(this.activity, netID, BannerSize.STANDARD, this);
	        }
	        
	        // With refresh off, each banner stays one fixed ad until clearBanner removes it.
	        bannerAd.setAutomaticallyRefreshesContent(false);
	        bannerView = new FrameLayout(controller.getActivity(), null);
	        bannerView.setHorizontalScrollBarEnabled(false);
	        bannerView.setVerticalScrollBarEnabled(false);
	        bannerView.addView(bannerAd, bannerParams);
	        
	        // Returns true once caching has started; the outcome arrives in onAdCached. Any
	        // exception while building the view returns false.
	        bannerAd.cache();
			
			return (true);
		}
		catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return (false);
		}
	}
	
	/**
	 * Removes the shown banner from its parent, detaches it from the SDK and records dismissTime
	 * before reporting the display event. If this throws, the event is still reported when a view
	 * was showing, and both references are cleared either way.
	 */
	@Override
	public void clearBanner() {
		ViewGroup parent;

		try {
			log("clearBanner");
			if (displayView != null) {
				parent = (ViewGroup) displayView.getParent();
				if (parent != null)
					parent.removeView(displayView);
				displayAd.detachBanner();
				displayAd.setListener(null);
				displayAd = null;
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			if (displayView != null) {
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
			displayAd = null;
			displayView = null;
		}
	}
}
