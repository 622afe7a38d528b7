/*
 * Connects the Google Ad Manager SDK to the MWAdNetAdapter framework, loading and showing either a
 * rewarded or an interstitial full-screen ad (chosen by the inherited rewarded flag), plus
 * banners. startNet must run first: it creates the shared full-screen callback and starts SDK
 * initialization once for the controller, and request and getBanner wait on
 * controller.admobInitialized. Loads report back through requestSuccess or requestError, and
 * display through adDismissed, adRewarded, reportClick and displayError. Each paid event stores
 * USD revenue in adPrice, which getRealPrice and addInfoToEvent read. Banners follow the order
 * getBanner, then getBannerView, then clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class MWGAMAdapter extends MWAdNetAdapter {
    /**
     * Only the load callbacks set this true; request, realRequest and display clear it, so after a
     * show isAdReady is false until a new load completes.
     */
    private boolean adReady;
    private AdManagerAdRequest adRequest;
    /**
     * Reference to this adapter for the anonymous listeners, where this would mean the listener
     * itself.
     */
    private MWAdNetAdapter instance;
    /**
     * Counts failed banner loads; only adapterInit resets it, so successful loads in between do
     * not clear earlier failures.
     */
    private int bannerErrors;
    /**
     * The SDK can deliver the reward and the dismissal in either order; this flag and needReward
     * record which came first, so adRewarded is called when the second one arrives.
     */
    private boolean rewardDismissed;
    private boolean needReward;

    /**
     * Revenue in micros from the last paid event; it stays 0 unless that event had known precision
     * and a USD currency code.
     */
    private long adPrice;

    /**
     * bannerView holds the banner being loaded; getBannerView moves it into displayView, which
     * clearBanner later removes and destroys.
     */
    private AdManagerAdView bannerView;
    private AdManagerAdView displayView;
    private AdManagerInterstitialAd ad;
    private RewardedAd rewardedAd;

    /**
     * One callback object shared by every full-screen show; it is created in startNet, so display
     * relies on startNet having run.
     */
    private admobDelegate displayCallback;

    /**
     * Wraps initialization for a background thread; any Throwable is printed so it never escapes
     * the thread.
     */
    private Runnable InitializeGAMTask = new Runnable() {
        @Override
        public void run()
        {
            try {
                initializeGAM();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Retry posted by request while the SDK is not yet initialized.
     */
    private Runnable DelayRequestTask = new Runnable() {
        @Override
        public void run()
        {
            try {
                // Several request calls can post this same Runnable; removing its pending copies
                // when one runs leaves a single load.
                controller.getHandler().removeCallbacks(DelayRequestTask);
            } catch (Throwable e) {
            }
            try {
                realRequest();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void adapterInit(JSONObject config) {
        netName = "GAM";
        // The network ID is reused as the placement ID.
        tdPlacementID = netID;
        instance = this;
        bannerErrors = 0;
    }

    @Override
    public String getSDKVersion() {
        try {
            // Returns "error" when the SDK cannot be queried.
            return MobileAds.getVersion().toString();
        } catch (Throwable e) {
            return "error";
        }
    }

    @Override
    public double getRealPrice() {
        if (adPrice == 0) {
            return 0;
        }
        // Micros per impression divided by 1000 gives whole currency units per thousand
        // impressions; for example 2500 micros gives 2.5.
        return adPrice/1000.0;
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> paramsMap) {
        double price = getRealPrice();

        // With no usable revenue the map gets no price key at all, rather than a zero.
        if (price == 0) {
            return;
        }

        paramsMap.put("price", String.valueOf(price));
    }

    private void initializeGAM() {
        log("initializeGAM");

        // The completion listener sets the flag on the shared controller, so one initialization
        // serves every adapter that checks controller.admobInitialized.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("GAM initialization complete");
                controller.admobInitialized = true;
            }
        });

    }

    @Override
    public boolean startNet() {
        displayCallback = new admobDelegate();
        // admobStarted makes initialization start only once per controller, either on a
        // max-priority background thread or inline on the calling thread.
        if (controller.admobStarted == false) {
            controller.admobStarted = true;
            if (controller.admobBackgroundInit) {
                Thread thread = new Thread(InitializeGAMTask);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
            else {
                initializeGAM();
            }
        }
        return true;
    }

    private boolean realRequest() {
        adReady  = false;

        // Sound state is refreshed before loading; this only mutes, and unmuting happens at
        // interstitial display time.
        controller.updateSounds();

        if (controller.sounds == false) {
            MobileAds.setAppMuted(true);
        }

        // The price floor is sent as custom targeting under the key "mw-price".
        if (priceFloorString != null) {
            adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("mw-price",priceFloorString).build();
        }
        else {
            adRequest = new AdManagerAdRequest.Builder().build();
        }

        if (rewarded) {
            // The old ad is dropped before loading, so isAdReady stays false until the new load
            // callback runs.
            rewardedAd = null;
            RewardedAd.load(activity, netID, adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            log("onAdFailedToLoad " + loadAdError.getMessage());
                            rewardedAd = null;
                            requestError();
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rAd) {
                            rewardedAd = rAd;
                            // Each paid event first zeroes adPrice, then sets it only for known
                            // precision and USD, so another currency leaves the price at 0.
                            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                            adValue.getValueMicros(),
                                            adValue.getCurrencyCode(),
                                            adValue.getPrecisionType()));

                                    adPrice = 0;
                                    if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                                        if (adValue.getCurrencyCode() != null) {
                                            if (adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                                adPrice = adValue.getValueMicros();
                                            }
                                        }
                                    }
                                }
                            });
                            // The ready flag is set before requestSuccess so the base class sees a
                            // showable ad when notified.
                            adReady = true;
                            requestSuccess();
                        }
                    });

        }
        else {
            ad = null;
            AdManagerInterstitialAd.load(activity, netID, adRequest, new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                    ad = interstitialAd;
                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                    adValue.getValueMicros(),
                                    adValue.getCurrencyCode(),
                                    adValue.getPrecisionType()));

                            adPrice = 0;
                            if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                                if (adValue.getCurrencyCode() != null) {
                                    if (adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                        adPrice = adValue.getValueMicros();
                                    }
                                }
                            }
                        }
                    });
                    adReady = true;
                    requestSuccess();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    log("onAdFailedToLoad " + loadAdError.getMessage());
                    ad = null;
                    requestError();
                }
            });
        }
        // The result of a load arrives later through requestSuccess or requestError; true only
        // means the load was started.
        return true;
    }

    @Override
    public boolean request() {
        // Price and readiness are reset at once, even when the actual load is deferred.
        adReady = false;
        adPrice = 0;

        // On the main thread, an uninitialized SDK defers the load by posting the retry for 1000
        // ms and still returns true.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (controller.admobInitialized == false) {
                log("Request delayed, not yet initialized");
                controller.getHandler().postDelayed(DelayRequestTask,1000);
                return true;
            }
            return realRequest();
        }
        // Off the main thread the same check runs on the UI thread; an exception there logs,
        // reports requestError and disables the adapter.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if (controller.admobInitialized == false) {
                        log("Request delayed, not yet initialized");
                        controller.getHandler().postDelayed(DelayRequestTask,1000);
                        return;
                    }
                    realRequest();
                }
                catch (Throwable e) {
                        controller.logCriticalError("* exception in request for " + netName, e);
                        requestError();
                        disableAdapter();
                    }
                }
        });
        return true;
    }

    @Override
    public boolean isAdReady() {

        // Both checks are needed: the reference is null after a failed load, and the flag is false
        // after the ad has been shown.
        if (rewarded) {
            if (rewardedAd == null) {
                return false;
            }
        }
        else {
            if (ad == null) {
                return false;
            }
        }

        return adReady;
    }

    /**
     * Same show logic as the main-thread branch of display, posted to the UI thread when display
     * is called from elsewhere.
     */
    private void displayOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if (rewarded) {

                        rewardedAd.setFullScreenContentCallback(displayCallback);
                        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                // If the dismissal already arrived the reward is reported now;
                                // otherwise needReward lets the dismiss callback report it.
                                if (rewardDismissed) {
                                    adRewarded();
                                }
                                else {
                                    needReward = true;
                                }
                            }
                        });
                    }
                    else
                    {
                        // Before an interstitial, the mute state is set to match
                        // controller.sounds, since realRequest may have muted the app while
                        // loading.
                        controller.silenceForDSP(netName,null);
                        if (controller.sounds) {
                            MobileAds.setAppMuted(false);
                        }
                        else {
                            MobileAds.setAppMuted(true);
                        }
                        ad.setFullScreenContentCallback(displayCallback);
                        ad.show(activity);
                    }
                } catch (Throwable ex) {
                    // Errors are logged only; display has already returned true to its caller.
                    controller.logCriticalError("Exception showing AdMob", ex);
                }
            }
        });
    }

    @Override
    public boolean display() {
        // When nothing is ready, display returns false and changes no state.
        if (isAdReady() == false) {
            return false;
        }

        // Consuming the ready flag and clearing both reward-order flags before showing starts each
        // display from a clean state.
        adReady = false;
        rewardDismissed = false;
        needReward = false;
        controller.setNoStartStop();

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (rewarded) {

                rewardedAd.setFullScreenContentCallback(displayCallback);
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        if (rewardDismissed) {
                            adRewarded();
                        }
                        else {
                            needReward = true;
                        }
                    }
                });
            }
            else
            {
                controller.silenceForDSP(netName,null);
                if (controller.sounds) {
                    MobileAds.setAppMuted(false);
                }
                else {
                    MobileAds.setAppMuted(true);
                }
                ad.setFullScreenContentCallback(displayCallback);
                ad.show(activity);
            }
        }
        else {
            displayOnUIThread();
        }
        return true;
    }

    /**
     * Turns SDK full-screen events into the base-class notifications.
     */
    private class admobDelegate extends FullScreenContentCallback {
        public void onAdDismissedFullScreenContent() {
            adDismissed();
            // For rewarded ads, if the reward came first it is reported now; otherwise
            // rewardDismissed lets the later reward callback report it.
            if (rewarded) {
                if (needReward) {
                    adRewarded();
                }
                else {
                    rewardDismissed = true;
                }
            }
        }

        public void onAdFailedToShowFullScreenContent(AdError adError) {
            log("onAdFailedToShowFullScreenContent");
            // A failed show reports a display error and then a dismissal, so the caller's flow
            // continues as if the ad had closed.
            displayError();
            adDismissed();
        }

        public void onAdShowedFullScreenContent() {
        }

        @Override
        public void onAdClicked() {
            reportClick();
        }
    }

    private void displayError() {
        if (rewarded) {
            // The event is labelled by ad kind, taken from the rewarded flag.
            controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
        }
        else {
            controller.addSWDisplayErrorEvent("interstitial", this, "ERROR");
        }
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public View getBannerView() {
        // Handing over the banner stamps displayTime and clears bannerView, so the next getBanner
        // does not destroy the banner being shown.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity act) {
        try {
            log("getBanner");
            // A new banner request starts with no price until its paid event arrives.
            adPrice = 0;

            try {
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    // Only logged; the load still goes ahead from the current thread.
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            } catch (Throwable e) {
            }

            // Returns false before SDK initialization, so the caller must ask again later.
            if (controller.admobInitialized == false) {
                log("getBanner not yet initialized");
                return false;
            }

            // Start time for the responseTime measured in both load callbacks.
            requestStartTime = System.currentTimeMillis();

            // A banner loaded or failed before and never taken by getBannerView is let go.
            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerView = new AdManagerAdView(act);
            // Tablets get a leaderboard size, other devices a standard banner.
            if (controller.tablet) {
                bannerView.setAdSize(AdSize.LEADERBOARD);
            }
            else {
                bannerView.setAdSize(AdSize.BANNER);
            }
            bannerView.setAdUnitId(netID);

            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        responseTime = System.currentTimeMillis() - requestStartTime;

                        if (activeTier != null) {
                            // The active tier, when set, is told the banner loaded and can then
                            // take it through getBannerView.
                            activeTier.bannerLoaded(instance);
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    try {
                        log("onAdFailedToLoad " + adError.getMessage());
                        responseTime = System.currentTimeMillis() - requestStartTime;

                        bannerErrors++;
                        // With attempts at 3, the fourth failed banner load disables the adapter,
                        // and the tier is still told of the failure.
                        if (bannerErrors > (attempts)) {
                            disableAdapter();
                        }

                        if (activeTier != null) {
                            activeTier.bannerLoadFailed(instance);
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    // A click is reported once per shown banner; clearBanner resets clicked.
                    if (!clicked) {
                        controller.addSWClickEvent("banner", instance);
                    }
                    clicked = true;
                }

                @Override
                public void onAdClosed() {
                }
            });


            // The same USD filter as the full-screen ads applies, and each paid event also records
            // a banner impression.
            bannerView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    adPrice = 0;
                    if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                        if (adValue.getCurrencyCode() != null) {
                            if (adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                adPrice = adValue.getValueMicros();
                            }
                        }
                    }
                    controller.addSWImpressionEvent("banner", instance);
                }
            });

            // The price floor is attached to the banner request under the same "mw-price"
            // targeting key.
            if (priceFloorString != null) {
                adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("mw-price",priceFloorString).build();
            }
            else {
                adRequest = new AdManagerAdRequest.Builder().build();
            }

            bannerView.loadAd(adRequest);
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Acts only when a banner was handed out: detaches it from its parent, drops its
            // listener, destroys it, then records the dismissal and reports the display.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent ();
                if (parent != null){
                    parent.removeView(displayView);
                }
                displayView.setAdListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        }catch (Throwable e) {
            e.printStackTrace();
            // If clean-up throws, the display is still reported when a view existed, and the
            // reference is dropped.
            if (displayView != null) {
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
            displayView = null;
        }
    }

    @Override
    public boolean doesNotifyOfReward() {
        // Tells the framework that this adapter reports rewards itself through adRewarded.
        return true;
    }
}
