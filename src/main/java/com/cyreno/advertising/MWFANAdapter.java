/*
 * Connects the Audience Network SDK to the MWAdNetAdapter contract. adapterInit checks the
 * platform and library prerequisites and marks the adapter unusable if any is missing. startNet
 * does one-time SDK setup, and request loads either a rewarded video or an interstitial according
 * to the rewarded flag. The SDK's listener callbacks then report results through requestSuccess,
 * requestError, adDismissed and adRewarded. Banners take a separate path: getBanner loads an
 * AdView into bannerView, getBannerView moves it to displayView, and clearBanner removes and
 * destroys it there.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener,
		RewardedVideoAdListener, AudienceNetworkAds.InitListener {

	/**
	 * Static, so privacy options and SDK initialization run once per process, shared by every
	 * adapter instance.
	 */
	private static boolean started = false;

	private AdView displayView;
	private AdView bannerView;
	private RewardedVideoAd rad;
	private InterstitialAd ad;

	/**
	 * Set by onAdLoaded and cleared by display, so isAdReady returns false after a show even while
	 * the SDK still reports the ad as loaded.
	 */
	private boolean adReady;
	/**
	 * Records a completion that arrived before dismissal, so the reward can be granted when the
	 * video closes.
	 */
	private boolean needReward;
	/**
	 * Inside the anonymous banner listener, this would be the listener, so this field supplies the
	 * adapter to activeTier.
	 */
	private MWFANAdapter instance;

	/**
	 * Counts banner load failures since adapterInit and is never reset here.
	 */
	private int bannerErrors;

	public void adapterInit(JSONObject params) {
		netName = "FAN";
		tdPlacementID = netID;
		instance = this;
		bannerErrors = 0;

		// API levels below 15 make the adapter unusable without logging a config error.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			unusable = true;
			return;
		}

		if (controller.supportV4 == false) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName +
					"disabled, android support v4 is missing ");
			return;
		}

		if (controller.supportV7Recycler == false) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName +
					"disabled, android support recyclerview missing ");
			return;
		}

		// A version mismatch is only logged, and the adapter stays usable.
		if (!getSDKVersion().equals("6.16.0")) {
			controller.logConfigError("Source=" + sourceName +", sdk version mismatch " + getSDKVersion());
		}

		checkUnity();

    }

	public void expireAd() {
		log("expireAd");
		// With ad null, the next startNet or request builds a fresh interstitial.
		ad = null;
		adExpired();
	}

	public boolean startNet() {
		// The handler is captured before any SDK call, so a replacement installed during setup can
		// be undone at the end.
		final Thread.UncaughtExceptionHandler mine = Thread.getDefaultUncaughtExceptionHandler();

		if (started == false) {
			started = true;
			String privacy = controller.getCCPAPrivacyString();
			if (privacy != null && privacy.length() == 4) {
				// third character 'Y' (e.g. "1YYN"): user opted out of sale, enable Limited Data Use
				if (privacy.charAt(2) == 'Y')
					AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
				else
					AdSettings.setDataProcessingOptions(new String[] {});
			} else {
				AdSettings.setDataProcessingOptions(new String[] {});
			}

			// onInitialized is empty, so initialization runs in the background and this method
			// does not wait for it.
			if(!AudienceNetworkAds.isInitialized(activity)) {
				AudienceNetworkAds
						.buildInitSettings(activity)
						.withInitListener(this)
						.initialize();
			}
		}

		if (ad == null)
			ad = new InterstitialAd(activity, netID);

		if (mine != Thread.getDefaultUncaughtExceptionHandler()) {
		    log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(mine);
        }

		return true;
	}

	/**
	 * Return the version of the adNetwork sdk used
	 *
	 * @return version returned from SDK
	 */
	public String getSDKVersion() {
		try {
			// The SDK version is read by reflection, so any failure, including a missing class,
			// yields "Unknown".
			Class clazz = Class.forName("com.facebook.ads.BuildConfig");
			return (String) clazz.getField("VERSION_NAME").get(clazz);
		} catch (Throwable t) {
			return "Unknown";
		}
	}

	@Override
	public int getAdExpirationTime() {
		return 50;
	}

	public boolean request() {

        final Thread.UncaughtExceptionHandler mine = Thread.getDefaultUncaughtExceptionHandler();

		// rad is created once and reused. Both load paths register this as the listener, so the
		// outcome arrives in onAdLoaded or onError.
		if (rewarded) {
			if (rad == null) {
				rad = new RewardedVideoAd(activity, netID);
			}

			rad.loadAd(rad.buildLoadAdConfig()
					.withAdListener(this)
					.build());
		} else {
			if (ad == null)
				ad = new InterstitialAd(activity, netID);

			ad.loadAd(ad.buildLoadAdConfig()
					.withAdListener(this)
					.build());
		}

        if (mine != Thread.getDefaultUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(mine);
        }

		return true;
	}

	public boolean isAdReady() {

		try {
			// The adReady gate is checked first, and any exception thrown by the SDK counts as not
			// ready.
			if (adReady == false)
                return false;

			if (rewarded) {
				if (rad == null)
					return false;

				return rad.isAdLoaded();
			} else {
				if (ad == null)
					return false;

				// An invalidated interstitial is expired so a later load builds a new object.
				if (ad.isAdInvalidated() == true) {
					log("ad is no longer valid");
					expireAd();
					return false;
				}

				return ad.isAdLoaded();
			}

		} catch (Throwable t) {
            return false;
        }
	}

	public boolean display() {
		if (isAdReady() == false)
			return false;

		controller.setNoStartStop();

		// adReady is cleared before showing, so a repeated display call returns false. If show
		// fails, it stays false until the next load.
		adReady = false;
		if (rewarded) {
			// needReward is reset so a completion from an earlier video cannot grant a reward for
			// this one.
			needReward = false;
			rad.show();
		} else {
			controller.silenceForDSP(netName, null);
			if (ad.show() == false) {
				log("show returned false");
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	public void onError(Ad ad, AdError error) {
		// Shared by interstitial and rewarded loads, so either failure goes through requestError.
		requestErrorMsg = error.getErrorMessage();

		requestError();
	}

	public void onAdLoaded(Ad ad) {
		adReady = true;
		requestSuccess();
	}

	public void onAdClicked(Ad ad) {
		reportClick();
	}

	public void onInterstitialDisplayed(Ad ad) {
	}

	public void onInterstitialDismissed(Ad ad) {
		adDismissed();
	}

	public void onRewardedVideoCompleted() {
		// If dismissal has already happened the reward is granted at once; otherwise it is
		// deferred to onRewardedVideoClosed.
		if (dismissed == true)
			adRewarded();
		else
			needReward = true;
	}

	public void onLoggingImpression(Ad ad) {
	}

	public void onRewardedVideoClosed() {
		// Dismissal is reported before any deferred reward.
		adDismissed();
		if (needReward)
			adRewarded();
	}

	/**
	 * Return the AdView Banner
	 *
	 * @return object the banner object
	 */
	public View getBannerView() {
		displayTime = System.currentTimeMillis();

		displayView = bannerView;
		// Clearing bannerView hands the view to displayView, so the next getBanner does not
		// destroy the banner on screen. A second call with no new banner returns null.
		bannerView = null;

		return displayView;
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public boolean getBanner(Activity act) {
		try {
			log("getBanner");

            try {
                // A call off the main thread is only logged, and loading still proceeds.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            } catch (Throwable t) {}

			requestStartTime = System.currentTimeMillis();
			// A banner loaded or failed before and never taken by getBannerView is let go.
			if (bannerView != null)
				bannerView.destroy();
			if (controller.tablet)
				bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_90);
			else
				bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_50);

			AdListener listener = new AdListener() {

				@Override
				public void onLoggingImpression(final Ad ad) {
				}

				@Override
				public void onError(final Ad ad, final AdError adError) {
					try {
						if (adError != null)
							log("onError: " + adError.getErrorMessage());

						// Measured from requestStartTime, which was set when this banner was
						// requested.
						responseTime = System.currentTimeMillis() - requestStartTime;

						++bannerErrors;

						// For example, with attempts 3, the fourth failure disables the adapter.
						if (bannerErrors > attempts)
							disableAdapter();

						if (activeTier != null)
							activeTier.bannerLoadFailed(instance);

					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				@Override
				public void onAdLoaded(final Ad ad) {
					try {
						responseTime = System.currentTimeMillis() - requestStartTime;

						if (activeTier != null)
							activeTier.bannerLoaded(instance);

					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				@Override
				public void onAdClicked(final Ad ad) {
					// A banner click only sets the flag, unlike full-screen clicks, which call
					// reportClick.
					clicked = true;
				}
			};

			bannerView.loadAd(bannerView
					.buildLoadAdConfig()
					.withAdListener(listener)
					.build());

		} catch (Throwable t) {
			t.printStackTrace();
			// Any exception while building or loading the banner makes getBanner return false.
			return false;
		}
		return true;
	}

	@Override
	public void onInitialized(AudienceNetworkAds.InitResult result) {
	}


	public void clearBanner() {
		try {
			log("clearBanner");
			// The display is reported only for a banner that was handed out through getBannerView.
			if (displayView != null) {
				ViewGroup parent = (ViewGroup) displayView.getParent();
				if (parent != null)
					parent.removeView(displayView);

				displayView.destroy();
				displayView = null;

				dismissTime = System.currentTimeMillis();

				controller.adDisplayEvent(this);

			}
		} catch (Throwable t) {
			t.printStackTrace();
			// If removal or destroy throws, the display is still reported once and displayView is
			// always cleared.
			if (displayView != null) {
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
			displayView = null;
		}
	}

}
