/*
 * Wraps the Google Mobile Ads SDK as one ad network adapter that loads and shows either a rewarded
 * or an interstitial full-screen ad, and can also load banner views. It reports the results to the
 * controller and to the active tier. The SDK is initialized at most once for each controller,
 * guarded by controller flags, and loads are held back on a one-second retry until initialization
 * has completed. realRequest() builds the request and starts the load, the load callback sets
 * adReady, display() consumes the ad, and admobDelegate ends the display and settles the reward.
 * Banners run a separate cycle: getBanner() loads a view, getBannerView() hands it over, and
 * clearBanner() destroys it and reports the display.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each instance loads one full-screen format, chosen by the inherited rewarded flag, and the same
 * instance can also serve banners.
 */
public class MWAdMobAdapter extends MWAdNetAdapter
{
    /**
     * Set to null at the start of each interstitial load and again on a failed load, so
     * isAdReady() reports false until a new ad arrives.
     */
    private InterstitialAd ad;
    /**
     * Rewarded counterpart of ad, cleared and set under the same rules by the rewarded load
     * callbacks.
     */
    private RewardedAd rewardedAd;
    /**
     * Request last built by realRequest() for full-screen loads; getBanner() builds its own local
     * request instead.
     */
    private AdRequest adRequest;
    /**
     * Attached by display() as the full-screen callback on every ad before it is shown.
     */
    private admobDelegate displayCallback;
    private AdView bannerView;
    private AdView displayView;
    /**
     * rewardDismissed and needReward form a handshake so that adRewarded() runs after both the
     * reward and the dismissal have happened, whichever comes first; display() resets both flags.
     */
    private boolean rewardDismissed;
    private boolean needReward;
    private String appID;
    /**
     * Counts banner load failures since adapterInit(); nothing else in this class resets it, so
     * the disable threshold applies to the total.
     */
    private int bannerErrors;
    /**
     * Micros of USD from the latest usable paid event, or 0 if there has been none or the value
     * was unusable.
     */
    private long adPrice;

    /**
     * Set true only by a load callback; cleared when a request starts and when display() consumes
     * the ad.
     */
    private boolean adReady;
    private boolean adShowing;

    // for banner callbacks
    private MWAdNetAdapter instance;

    @Override
    public void adapterInit(JSONObject config)
    {
        // init local stuff
        netName = "AdMob";
        // The tracking placement reuses the ad unit ID.
        tdPlacementID = netID;      //no placement for td
        instance = this;
        bannerErrors = 0;

        // An ID that is not 38 characters long and does not begin with "/" is only logged; the
        // adapter still uses it. A config without an "appid" string leaves appID null instead of
        // throwing.
        if (netID.length() != 38 && !netID.startsWith("/"))
            controller.logConfigError("netid may be the wrong length source: " + sourceName);

        // get the app ID
        try { appID = config.getString("appid");
        } catch (Throwable e) { appID = null; }
    }

    @Override
    public String getSDKVersion()
    {
        // Any failure while reading the version, including a missing SDK class, returns the string
        // "error".
        try { return MobileAds.getVersion().toString();
        } catch (Throwable e)
        {
         return "error";
        }
    }

    @Override
    public double getRealPrice()
    {
        if (adPrice == 0)
            return 0.0f;
        // adPrice holds micros of USD for one impression, so dividing by 1000 gives dollars per
        // thousand impressions: for example, 2500 micros gives 2.5.
        return (((double) adPrice) / 1000.0f);
    }

    @Override
    public void addInfoToEvent( HashMap<String, Object> impressionLogEvent )
    {
        double realPrice = getRealPrice();
        // A zero price means no usable paid event, so no price key is added to the log event.
        if (realPrice == 0)
            return;
        impressionLogEvent.put("price", String.valueOf( realPrice ));
    }

    private void initializeAdmob()
    {
        log("initializeAdmob");
        // The completion callback sets controller.admobInitialized, which request() and
        // getBanner() check before loading.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized = true;
            }
        });
    }

    private Runnable InitializeAdmobTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                initializeAdmob();
            } catch (Throwable e) { e.printStackTrace(); }
        }
    };
    
    private Runnable DelayRequestTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Removes any other queued copy of this task, so repeated delays leave at most one
            // pending run; realRequest() then runs without checking admobInitialized again.
            try { controller.getHandler().removeCallbacks(DelayRequestTask); } catch (Throwable e) { }

            try { realRequest(); } catch (Throwable e) { e.printStackTrace(); }
        }
    };

    @Override
    public boolean startNet()
    {
        displayCallback = new admobDelegate();

        // don't start if banned
        if (!controller.admobHybrid)
        {
            if (rewarded)
            {
                if (controller.admobRwdBlocked) return false;
            }
            else
            {
                if (controller.admobIntBlocked)
                {
                    if (!banners)
                        return false;
                }
            }
        }

        // The flag is set on the controller before initialization begins, so later adapters
        // sharing that controller skip MobileAds.initialize and just return true.
        if (!controller.admobStarted)
        {
            controller.admobStarted = true;

            if (controller.admobBackgroundInit)
            {
                Thread t = new Thread(InitializeAdmobTask);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            } else
            {
                initializeAdmob();
            }
        }

        return true;
    }

    private boolean realRequest()
    {
        adReady = false;
        controller.updateSounds();
        // Muting is only switched on here; for interstitials, display() sets the mute state both
        // ways from controller.sounds.
        if (!controller.sounds)
            MobileAds.setAppMuted(true);
        // Without GDPR consent, the "npa" extra of "1" asks for non-personalized ads. The hybrid
        // extra is added in both branches when admobHybrid is set, which gives four possible
        // request shapes.
        if (controller.subjectToGDPR && !controller.consentObtained)
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (controller.admobHybrid)
                extras.putString("is_hybrid_setup", "true");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        else
        {
            if (controller.admobHybrid)
            {
                Bundle extras = new Bundle();
                extras.putString("is_hybrid_setup", "true");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else
            {
                adRequest = new AdRequest.Builder().build();
            }
        }

        if (rewarded)
        {
            // Clearing the previous ad first keeps isAdReady() false for the whole load.
            rewardedAd = null;
            RewardedAd.load(activity, netID, adRequest, new RewardedAdLoadCallback()
                {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    log("onAdFailedToLoad " + loadAdError.getMessage());
                    rewardedAd = null;
                    requestError();
                }

                @Override
                public void onAdLoaded(RewardedAd rAd)
                {
                    rewardedAd = rAd;

                    rewardedAd.setOnPaidEventListener(new OnPaidEventListener()
                    {
                        @Override
                        public void onPaidEvent(com.google.android.gms.ads.AdValue adValue)
                        {
                            log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                    adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));

                            // The price is reset before the check so an unusable event does not
                            // keep an older price. For example, UNKNOWN precision gives 0, and USD
                            // with 1500 micros gives 1500.
                            adPrice = 0;
                            if (adValue.getPrecisionType() != com.google.android.gms.ads.AdValue.PrecisionType.UNKNOWN &&
                                adValue.getCurrencyCode() != null && adValue.getCurrencyCode().equalsIgnoreCase("USD"))
                            {
                                 adPrice = adValue.getValueMicros();
                            }
                        }
                    });

                    // adReady is set before requestSuccess(), so isAdReady() already returns true
                    // when the success is reported.
                    adReady = true;

                    requestSuccess();
                }
            });
        }
        else
        {
            ad = null;
            InterstitialAd.load(activity, netID, adRequest,
                new InterstitialAdLoadCallback()
                {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd)
                {
                    ad = interstitialAd;

                    // The interstitial paid-event handling follows the same USD and precision rule
                    // as the rewarded one.
                    ad.setOnPaidEventListener(new OnPaidEventListener()
                    {
                        @Override
                        public void onPaidEvent(com.google.android.gms.ads.AdValue adValue)
                        {
                            log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                    adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));

                            adPrice = 0;
                            if (adValue.getPrecisionType() != com.google.android.gms.ads.AdValue.PrecisionType.UNKNOWN &&
                                    adValue.getCurrencyCode() != null && adValue.getCurrencyCode().equalsIgnoreCase("USD"))
                            {
                                adPrice = adValue.getValueMicros();
                            }
                        }
                    });

                    adReady = true;

                    requestSuccess();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    log("onAdFailedToLoad " + loadAdError.getMessage());
                    ad = null;
                    requestError();
                }
                });
        }
        return true;
    }

    @Override
    public boolean request()
    {
        adReady = false;
        adPrice = 0;    // assume free
        
        // don't request if banned
        if (!controller.admobHybrid)
        {
            if (rewarded)
            {
                if (controller.admobRwdBlocked) return false;
            }
            else
            {
                if (controller.admobIntBlocked) return false;
            }
        }

        // On the main thread the load either starts now or is retried after 1000 ms through
        // DelayRequestTask. In both cases true only means the work was scheduled, not that an ad
        // loaded.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            if (!controller.admobInitialized)
            {
                log("Request delayed, not yet initialized");
                controller.getHandler().postDelayed(DelayRequestTask, 1000);
                return true;
            }
            return realRequest();
        }

        // From other threads the work is posted to the UI thread and true is returned at once; an
        // exception there reports requestError() and disables the adapter.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!controller.admobInitialized)
                    {
                        log("Request delayed, not yet initialized");
                        controller.getHandler().postDelayed(DelayRequestTask, 1000);
                        return;
                    }
                    realRequest();
                } catch (Throwable e)
                {
                    controller.logCriticalError("* exception in request for " + netName, e );

                    requestError();

                    disableAdapter();
                }
            }
        });

        return true;
    }

    @Override
    public boolean isAdReady()
    {
        // Readiness needs both the loaded object for this instance's format and adReady. After
        // display(), the object is still set but adReady is false, so the result is false.
        if (rewarded)
        {
            if (rewardedAd == null)
                return false;
        }
        else
        {
            if (ad == null)
                return false;
        }
        return adReady;
    }

    /**
     * Off-thread copy of the main-thread path in display().
     */
    private void displayOnUIThread()
    {
        // Exceptions here are only logged; neither displayError() nor adDismissed() is called, and
        // adShowing may stay true.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    adShowing = true;
                    if (rewarded)
                    {
                        rewardedAd.setFullScreenContentCallback(displayCallback);
                        rewardedAd.show(activity, new OnUserEarnedRewardListener()
                        {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem)
                            {
                                if (rewardDismissed)
                                    adRewarded();
                                else
                                    needReward = true;
                            }
                        });
                    }
                    else
                    {
                        controller.silenceForDSP(netName, null);

                        if (controller.sounds)
                            MobileAds.setAppMuted(false);
                        else
                            MobileAds.setAppMuted(true);

                        ad.setFullScreenContentCallback(displayCallback);
                        ad.show(activity);
                    }
                } catch (Throwable e)
                {
                    controller.logCriticalError("Exception showing AdMob", e );
                }
            }
        });
    }

    @Override
    public boolean display()
    {
        // Returns false without changing any state when no ad is ready.
        if (!isAdReady())
        {
            return false;
        }

        // Clearing adReady before the show means a second display() call for the same ad returns
        // false.
        adReady = false;

        rewardDismissed = false;
        needReward = false;

        // setNoStartStop() is called on the controller before the show on both the main-thread and
        // posted paths.
        controller.setNoStartStop();

        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            adShowing = true;

            // Rewarded shows leave the mute state from realRequest() unchanged; interstitials
            // first call silenceForDSP() and set the mute state from controller.sounds on every
            // show.
            if (rewarded)
            {
                rewardedAd.setFullScreenContentCallback(displayCallback);
                rewardedAd.show(activity, new OnUserEarnedRewardListener()
                {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem)
                    {
                        // If the dismissal has already arrived, the reward is granted now;
                        // otherwise needReward defers it to onAdDismissedFullScreenContent.
                        if (rewardDismissed)
                            adRewarded();
                        else
                            needReward = true;
                    }
                });
            }
            else
            {
                controller.silenceForDSP(netName, null);

                if (controller.sounds)
                    MobileAds.setAppMuted(false);
                else
                    MobileAds.setAppMuted(true);

                ad.setFullScreenContentCallback(displayCallback);
                ad.show(activity);
            }

        } else
        {
            // When called off the main thread, display() returns true before the ad has actually
            // been shown.
            displayOnUIThread();
        }

        return true;
    }

    private void displayError()
    {
        // The event type string matches this instance's full-screen format.
        if (rewarded)
            controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
        else
            controller.addSWDisplayErrorEvent("interstitial", this, "ERROR");
    }

    private class admobDelegate extends FullScreenContentCallback
    {
        @Override
        public void onAdDismissedFullScreenContent()
        {
            adShowing = false;
            // The dismissal is reported first. For rewarded ads, a reward that arrived earlier is
            // then granted, or else rewardDismissed lets a later reward be granted at once;
            // non-rewarded ads never read these flags.
            adDismissed();
            if (rewarded)
            {
                if (needReward)
                    adRewarded();
                else
                    rewardDismissed = true;
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError)
        {
            log("onAdFailedToShowFullScreenContent");
            // A show failure logs an error event and ends the display.
            adShowing = false;
            displayError();
            adDismissed();
        }

        @Override
        public void onAdShowedFullScreenContent()
        {
        }

        @Override
        public void onAdClicked()
        {
            // Full-screen clicks go through reportClick(), while banner clicks log their event
            // directly in getBanner().
            reportClick();
        }
    }

    @Override
    public View getBannerView()
    {
        // The display time is stamped at handover. Moving the view into displayView and nulling
        // bannerView stops the next getBanner() from destroying the shown banner, and it is the
        // view clearBanner() acts on. Returns null when no banner is pending.
        displayTime = System.currentTimeMillis();

        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner( Activity activity )
    {
        try
        {
            log("getBanner");

            // Each banner load starts with no price until its paid event arrives.
            adPrice = 0;

            try {
                // A call from the wrong thread is only logged, and the method still goes on.
                if (Looper.getMainLooper().getThread() != Thread.currentThread())
                {
                    controller.logCriticalError("getBanner should be called on main thread", null );
                }
            } catch (Throwable e) { }

            // Unlike request(), no retry is scheduled here; the caller just gets false.
            if (!controller.admobInitialized)
            {
                log("getBanner not yet initialized");
                return false;
            }

            // The load callbacks use this start time to compute responseTime.
            requestStartTime = System.currentTimeMillis();

            // A banner loaded or failed before and never taken by getBannerView is let go.
            if (bannerView != null)
                bannerView.destroy();
            bannerView = new AdView(activity);

            // Tablets get the LEADERBOARD size (728x90) and other devices the BANNER size
            // (320x50).
            if (controller.tablet)
                bannerView.setAdSize(AdSize.LEADERBOARD);
            else
                bannerView.setAdSize(AdSize.BANNER);

            bannerView.setAdUnitId(netID);

            bannerView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    try
                    {
                        responseTime = (System.currentTimeMillis() - requestStartTime);

                        if (activeTier != null)
                            activeTier.bannerLoaded(instance);
                    } catch (Throwable e) { e.printStackTrace(); }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error)
                {
                    try {
                        log("onAdFailedToLoad " + error.getMessage());
                        responseTime = (System.currentTimeMillis() - requestStartTime);

                        // With attempts set to 3, the fourth failure disables the adapter; the
                        // tier is still told about that failure afterward.
                        bannerErrors++;

                        // disable if too many errors
                        if (bannerErrors > attempts)
                            disableAdapter();

                        if (activeTier != null)
                            activeTier.bannerLoadFailed(instance);

                    } catch (Throwable e) { e.printStackTrace(); }
                }

                @Override
                public void onAdOpened()
                { }

                @Override
                public void onAdClosed()   // called when modal activity destroyed
                { }

                @Override
                public void onAdClicked()
                {
                    // clicked makes sure only the first click on a shown banner is logged;
                    // clearBanner() resets it for the next banner.
                    if (!clicked)
                        controller.addSWClickEvent("banner", instance);
                    clicked = true;
                }
            });

            bannerView.setOnPaidEventListener(new OnPaidEventListener()
            {
                @Override
                public void onPaidEvent(com.google.android.gms.ads.AdValue adValue)
                {
                    // The same USD and precision rule sets adPrice, and every paid event also logs
                    // a banner impression.
                    adPrice = 0;
                    if (adValue.getPrecisionType() != com.google.android.gms.ads.AdValue.PrecisionType.UNKNOWN &&
                            adValue.getCurrencyCode() != null && adValue.getCurrencyCode().equalsIgnoreCase("USD"))
                    {
                        adPrice = adValue.getValueMicros();
                    }

                    controller.addSWImpressionEvent("banner", instance);
                }
            });

            // This local request shadows the field and is built from the same four cases as in
            // realRequest().
            AdRequest adRequest;

            if (controller.subjectToGDPR && !controller.consentObtained)
            {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                if (controller.admobHybrid)
                    extras.putString("is_hybrid_setup", "true");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            else
            {
                if (controller.admobHybrid)
                {
                    Bundle extras = new Bundle();
                    extras.putString("is_hybrid_setup", "true");

                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                } else
                {
                    adRequest = new AdRequest.Builder().build();
                }
            }
            
            // The load result arrives through the listener, so returning true only means the load
            // has started.
            bannerView.loadAd(adRequest);
        } catch (Throwable e)
        {
         e.printStackTrace();
         // Any exception returns false without notifying the tier.
         return false;
        }

        return true;
    }

    @Override
    public void clearBanner()
    {
        try {
            log("clearBanner");

            // Only the banner handed over by getBannerView() is cleared; a pending bannerView
            // stays available for the next handover.
            if (displayView != null)
            {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null)
                    parent.removeView(displayView);

                // The listener is detached before destroy(), so any later callback on this view no
                // longer reaches the listener that notifies the tier.
                displayView.setAdListener(null);
                displayView.destroy();
                displayView = null;

                // dismissTime is set before adDisplayEvent(), so the reported display has both its
                // display and dismiss times.
                dismissTime = System.currentTimeMillis();

                controller.adDisplayEvent(this);
                clicked = false;
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            // On failure the displayed banner is let go and its display reported; a pending one stays.
            if (displayView != null)
            {
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
            displayView = null;
        }
    }

    @Override
    public boolean doesNotifyOfReward()
    {
        // Rewards are reported through adRewarded() once the handshake between the reward and
        // dismissal callbacks completes.
        return true;
    }

    @Override
    public boolean supportsBanners()
    {
        // Banners are served through getBanner(), getBannerView() and clearBanner().
        return true;
    }
}
