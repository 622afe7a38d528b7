/*
 * Connects a shared ad controller to the IronSource mediation SDK for interstitial, rewarded
 * video, banner and offerwall ads. The constructor sends the privacy signal, registers this object
 * as every SDK listener and then starts SDK initialization. Request and display methods store the
 * caller's adapter for that format and then trigger a load or a show. SDK callbacks go to
 * whichever adapter was stored last for the format, so each format has one receiving adapter at a
 * time. Impression data is routed by ad-unit name, and offerwall credits are polled after init and
 * after the offerwall closes.
 */
package com.cyreno.advertising;

import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * One instance serves as the listener for all four formats, so each callback must pick the right
 * per-format adapter field.
 */
public class MWISMManager implements RewardedVideoListener, InterstitialListener,
        ImpressionDataListener,
        InitializationListener,
        BannerListener,
        OfferwallListener {
    // shared
    MWAdNetController controller;
    String appID;
    /**
     * Last slot value sent to the SDK. It starts at 0, so the first setSegment always sends,
     * because its slot is at least 1.
     */
    int segmentSlot;
    //interstitial
    MWISMAdapter interstitialAdapter;
    //rewarded
    MWISMAdapter rewardedAdapter;
    //banner
    MWISMAdapter bannerAdapter;
    IronSourceBannerLayout banner;
    /**
     * Set to true when a load starts, not when it completes, and cleared only by destroyBanner.
     */
    boolean bannerLoaded;
    //Offerwall
    MWISMAdapter offerwallAdapter;

    protected MWISMManager(String app, MWAdNetController control) {
        appID = app;
        controller = control;
        // GDPR takes precedence: when it applies, the CCPA string is never read.
        if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
                IronSource.setConsent(true);
            } else {
                IronSource.setConsent(false);
            }
        } else {
            String ccpa = controller.getCCPAPrivacyString();
            // Only a 4-character string whose third character is 'Y' (e.g. "1YYN") marks
            // do_not_sell as true; null, wrong length or any other value sends false.
            if (ccpa != null && ccpa.length() == 4 && ccpa.charAt(2) == 'Y') {
                IronSource.setMetaData("do_not_sell", "true");
            } else {
                IronSource.setMetaData("do_not_sell", "false");

            }
        }
        // The config and listeners are all set before IronSource.init at the end of the
        // constructor, so they are in place when the SDK starts.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        if (MWAdNetController.logging) IronSource.setAdaptersDebug(true);
        IronSource.setRewardedVideoListener(this);
        IronSource.setInterstitialListener(this);
        // Offerwall setup runs only when an offerwall tier is configured. getISAQID is called
        // first if the static ID is still null, and whatever isaqID then holds becomes the SDK
        // user ID.
        if (controller.offerwallTier != null) {
            if (MWAdNetController.isaqID == null) MWAdNetController.getISAQID(controller.activity);
            IronSource.setUserId(MWAdNetController.isaqID);
            IronSource.setOfferwallListener(this);
        }
        IronSource.addImpressionDataListener(this);
        // This object is also the InitializationListener, so onInitializationComplete runs here.
        IronSource.init(controller.activity, appID, this);
    }

    //----------------------------------
    // InitializationListener
    //----------------------------------
    public void onInitializationComplete() {
        Log.i("ISM", "onInitializationComplete");
        // The first credit poll runs 3 seconds after init, whether or not an offerwall was set up.
        controller.getHandler().postDelayed(GetCreditsTask, 3000);
    }

    /**
     * Skipped unless the controller enables segmenting. The slot is ads shown plus one: with 2 ads
     * shown, "slot" is sent as "3". It is sent only when it changes, so repeated requests with no
     * new impressions do not resend it.
     */
    private void setSegment() {
        if (!controller.ismSegment) return;
        int slot = controller.getAdsShown() + 1;
        if (segmentSlot != slot) {
            segmentSlot = slot;
            IronSourceSegment segment = new IronSourceSegment();
            segment.setCustom("slot", String.valueOf(segmentSlot));
            IronSource.setSegment(segment);
        }
    }

    //----------------------------------
    // Interstitial
    //----------------------------------
    protected void requestInterstitial(MWISMAdapter adapter) {
        // The adapter is stored before the readiness check, so later ready or failed callbacks
        // reach this caller and no longer reach the previous one.
        interstitialAdapter = adapter;
        // If an ad is already cached, success is reported at once, with no new load and no segment
        // update.
        if (IronSource.isInterstitialReady()) {
            interstitialAdapter.loadSuccess();
        } else {
            setSegment();
            IronSource.loadInterstitial();
        }
    }

    /**
     * Returns false without calling the SDK when nothing is ready; the stored adapter is still
     * replaced.
     */
    protected boolean displayInterstitial(MWISMAdapter adapter) {
        interstitialAdapter = adapter;
        if (!IronSource.isInterstitialReady()) return false;
        IronSource.showInterstitial();
        return true;
    }

    @Override
    public void onInterstitialAdReady() {
        if (interstitialAdapter != null) {
            interstitialAdapter.loadSuccess();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Log.e("ISM", "onInterstitialAdLoadFailed:" + ironSourceError.toString());
        if (interstitialAdapter != null) {
            interstitialAdapter.loadError();
        }
    }

    @Override
    public void onInterstitialAdOpened() {
    }

    @Override
    public void onInterstitialAdClosed() {
        if (interstitialAdapter != null) {
            interstitialAdapter.didClose();
        }
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Log.e("ISM", "onInterstitialAdShowFailed:" + ironSourceError.toString());
        if (interstitialAdapter != null) {
            // A show failure is followed by didClose, so the adapter runs the same teardown path
            // as after a normal close.
            interstitialAdapter.displayFail(ironSourceError.toString());
            interstitialAdapter.didClose();
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        if (interstitialAdapter != null) {
            interstitialAdapter.didClick();
        }
    }

    //----------------------------------
    // Rewarded
    //----------------------------------
    protected void requestRewarded(MWISMAdapter adapter) {
        // Same flow as requestInterstitial: the adapter is stored first, and an already-available
        // video reports success without loading.
        rewardedAdapter = adapter;
        if (IronSource.isRewardedVideoAvailable()) {
            rewardedAdapter.loadSuccess();
        } else {
            setSegment();
            IronSource.loadRewardedVideo();
        }
    }

    protected boolean displayRewarded(MWISMAdapter adapter) {
        rewardedAdapter = adapter;
        if (!IronSource.isRewardedVideoAvailable()) return false;
        IronSource.showRewardedVideo();
        return true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardedAdapter != null) {
            rewardedAdapter.didClose();
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // Rewarded load results come only from availability changes. Each change, including one
        // that arrives with no pending request, is forwarded to the current adapter as success or
        // error.
        if (rewardedAdapter != null) {
            if (available) {
                rewardedAdapter.loadSuccess();
            } else {
                rewardedAdapter.loadError();
            }
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
    }

    @Override
    public void onRewardedVideoAdEnded() {
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The placement is ignored; the adapter only learns that a reward was earned.
        if (rewardedAdapter != null) {
            rewardedAdapter.didReward();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Log.e("ISM", "onRewardedVideoAdShowFailed:" + ironSourceError.toString());
        if (rewardedAdapter != null) {
            // As with interstitials, a failed show is reported and then treated as a close.
            rewardedAdapter.displayFail(ironSourceError.toString());
            rewardedAdapter.didClose();
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        if (rewardedAdapter != null) {
            rewardedAdapter.didClick();
        }
    }

    //-----------------------------------
    // onImpressionSuccess
    // handles interstitial, rewarded and banner
    //-----------------------------------
    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        // Ad units are matched case-insensitively, so "Banner" goes to the banner adapter. Data
        // for any other unit, or for a unit whose adapter is null, is dropped without a log.
        if (impressionData.getAdUnit().equalsIgnoreCase("banner")) {
            if (bannerAdapter != null) {
                bannerAdapter.impressionData(impressionData);
                return;
            }
        }
        if (impressionData.getAdUnit().equalsIgnoreCase("interstitial")) {
            if (interstitialAdapter != null) {
                interstitialAdapter.impressionData(impressionData);
                return;
            }
        }
        if (impressionData.getAdUnit().equalsIgnoreCase("rewarded_video")) {
            if (rewardedAdapter != null) {
                rewardedAdapter.impressionData(impressionData);
                return;
            }
        }
    }

    //-----------------------------------
    // Banner
    //-----------------------------------
    protected void requestBanner(MWISMAdapter adapter) {
        // The adapter is replaced even when a banner already exists. In that case the method
        // returns with no load callback, so the new adapter is not told the banner is ready.
        bannerAdapter = adapter;
        if (bannerLoaded) {
            Log.i("ISM", "requestBanner banner already loaded");
            return;
        }
        setSegment();
        // The flag is set before the load, so a second request made while loading returns early
        // and does not create a second layout.
        bannerLoaded = true;
        // Tablets get the SMART size; other devices get the standard BANNER size.
        if (controller.isTablet()) {
            banner = IronSource.createBanner(controller.activity, ISBannerSize.SMART);
        } else {
            banner = IronSource.createBanner(controller.activity, ISBannerSize.BANNER);
        }
        banner.setBannerListener(this);
        IronSource.loadBanner(banner);
    }

    protected void destroyBanner() {
        // Calling this with no banner is a logged no-op, so repeated destroys are harmless.
        if (!bannerLoaded) {
            Log.i("ISM", "destroyBanner banner not loaded");
            return;
        }
        if (banner != null) {
            IronSource.destroyBanner(banner);
            // The layout reference is dropped so the next requestBanner builds a new one.
            banner = null;
        }
        bannerLoaded = false;
    }

    @Override
    public void onBannerAdLoaded() {
        if (bannerAdapter != null) {
            // The stored layout is handed to the adapter, which is responsible for placing it on
            // screen.
            bannerAdapter.bannerLoaded(banner);
        }
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
        Log.e("ISM", "onBannerAdLoadFailed:" + ironSourceError.toString());
        // Destroying the failed layout clears the flag, so the next requestBanner creates a fresh
        // layout.
        destroyBanner();
        if (bannerAdapter != null) {
            bannerAdapter.bannerFailed();
        }
    }

    @Override
    public void onBannerAdClicked() {
        if (bannerAdapter != null) {
            bannerAdapter.didClick();
        }
    }

    @Override
    public void onBannerAdScreenPresented() {
    }

    @Override
    public void onBannerAdScreenDismissed() {
    }

    @Override
    public void onBannerAdLeftApplication() {
    }

    //-------------------------------------
    // Offerwall
    //------------------------------------
    protected void requestOfferwall(MWISMAdapter adapter) {
        // Nothing is loaded here; the adapter gets the SDK's current availability at once.
        // Availability changes later are not forwarded, because onOfferwallAvailable is empty.
        offerwallAdapter = adapter;
        if (IronSource.isOfferwallAvailable()) {
            offerwallAdapter.loadSuccess();
        } else {
            offerwallAdapter.loadError();
        }
    }

    protected boolean displayOfferwall(MWISMAdapter adapter) {
        offerwallAdapter = adapter;
        // Same contract as the other display methods: false means nothing was shown.
        if (!IronSource.isOfferwallAvailable()) return false;
        IronSource.showOfferwall();
        return true;
    }

    @Override
    public void onOfferwallAvailable(boolean available) {
    }

    @Override
    public void onOfferwallOpened() {
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError ironSourceError) {
        Log.e("ISM", "onOfferwallShowFailed:" + ironSourceError.toString());
        if (offerwallAdapter != null) {
            offerwallAdapter.displayFail(ironSourceError.toString());
            offerwallAdapter.didClose();
        }
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.i("ISM", "onOfferwallAdCredited");
        // Both this award and the running total are forwarded. With no stored adapter, the credits
        // are only logged.
        if (offerwallAdapter != null) {
            offerwallAdapter.offerwallCredits(credits, totalCredits);
        }
        // Always returns true, whether or not an adapter received the credits.
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        // A failed credit query is only logged; no retry is scheduled here.
        Log.e("ISM", "onGetOfferwallCreditsFailed:" + ironSourceError.getErrorMessage());
    }

    @Override
    public void onOfferwallClosed() {
        if (offerwallAdapter != null) {
            offerwallAdapter.didClose();
            // After the offerwall closes, credits are polled again after 1 second, but only when
            // an offerwall adapter is set.
            controller.getHandler().postDelayed(GetCreditsTask, 1000);
        }
    }

    // Asks IronSource for pending offerwall credits; results arrive via onOfferwallAdCredited
    private Runnable GetCreditsTask = new Runnable() {
        public void run() {
            try {
                // Any still-pending copies of this task are removed first, so a poll scheduled at
                // init and one scheduled on close collapse into a single query. Any error from the
                // removal is ignored so the query still runs.
                controller.getHandler().removeCallbacks(GetCreditsTask);
            } catch (Throwable e) {
            }
            IronSource.getOfferwallCredits();
        }
    };
}
