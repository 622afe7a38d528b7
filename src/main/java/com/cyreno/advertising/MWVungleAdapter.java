/*
 * Connects the Vungle SDK to the MWAdNetAdapter contract for full-screen ads and banners.
 * realStartNet initializes the SDK at most once per process; a static flag is set back only when
 * init fails, so a later request or getBanner can retry, and consent is applied in the success
 * callback. request loads an ad or reports one already cached. onAdLoad turns a load into
 * requestSuccess, or for banner adapters into a VungleBanner handed to the tier. display plays the
 * ad with back-button and mute settings, and onAdEnd reports the dismissal, the reward and whether
 * the view completed. getBannerView places the banner in a reusable FrameLayout, and clearBanner
 * destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements PlayAdCallback, LoadAdCallback {

    /**
     * Static so Vungle.init runs once per process across all Vungle adapter instances, and again
     * only after a failed start.
     */
    private static boolean started;
    /**
     * Per instance, unlike the static shown flag; set by onAdStart and cleared by either onAdEnd,
     * onError, request and startNet.
     */
    protected boolean displaying;

    /**
     * The last onAdEnd result, written to events by addInfoToEvent as ad_completed Y or N.
     */
    boolean completedView;
    boolean noSkip;

    /**
     * Shared by all Vungle adapters: the first netID seen becomes the app ID used by Vungle.init;
     * a later mismatch is only logged.
     */
    protected static String vungleAppID;
    /**
     * Container created once in getBanner and reused; each new VungleBanner is added into it by
     * getBannerView.
     */
    private FrameLayout bannerView;
    /**
     * While non-null, getBanner refuses a new banner until clearBanner destroys this one.
     */
    private VungleBanner vungleBanner;
    private BannerAdConfig bannerAdConfig;
    /**
     * True from loadBanner until onAdLoad or onError, so load callbacks act only on a pending
     * banner request of this adapter.
     */
    private boolean bannerRequested;

    @Override
    public void adapterInit(JSONObject params) {
        netName = "Vungle";
        tdPlacementID = zoneID;

        // Only a null zone ID is rejected here; an empty one passes.
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }

        // Only a "noskip" value of exactly 1 turns it on; the default of 0 leaves it off.
        if (getPositiveIntParam(params, "noskip", 0) == 1)
            noSkip = true;
        else
            noSkip = false;

        checkUnity();

        if (vungleAppID == null) {
            vungleAppID = netID;
        }

        if (!vungleAppID.equals(netID)) {
            controller.logConfigError("netid mismatch on source: " + sourceName);
        }

    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> eventInfo) {

        if (completedView)
            eventInfo.put("ad_completed", "Y");
        else
            eventInfo.put("ad_completed", "N");
    }

    public boolean realStartNet() {
        if (!started)
            started = true;
        else
            return true;

        // Uses the application context; the method returns true before init completes, and the
        // outcome only shows up in these callbacks.
        Vungle.init(vungleAppID, activity.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                log("Vungle initialized");
                // GDPR status wins; the CCPA string is only applied when GDPR does not apply, and
                // only when four characters long, by its third (opt-out of sale) character.
                if (controller.subjectToGDPR) {
                    if (controller.consentObtained) {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    } else {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    }
                } else {
                    String privString = controller.getCCPAPrivacyString();

                    if ((privString != null) && (privString.length() == 4)) {
                        if (privString.charAt(2) == 'Y') {
                            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
                        } else if (privString.charAt(2) == 'N') {
                            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
                        }
                    }
                }
            }

            @Override
            public void onError(VungleException exception) {
                if (exception !=null)
                    log("Vungle init error: " + exception.toString());
                else
                    log("Vungle init error");
                // A failed start may be tried again by the next request or banner.
                started = false;
            }

            @Override
            public void onAutoCacheAdAvailable(final String placementReferenceID) {

            }
        });

        return true;
    }

    @Override
    public boolean startNet() {
        displaying = false;

        // With bidding enabled the SDK start is deferred. request and getBanner start it later, or
        // again after a failed start, unless the exchange has started it.
        if (controller.vungleBidding)
            return true;

        return realStartNet();
    }

    /**
     * Opts out under GDPR or CCPA, chosen by subjectToGDPR alone, whatever the CCPA string holds.
     */
    public void revokeConsent() {
        if (controller.subjectToGDPR) {
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
        } else {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
        }
    }


    public boolean isAdReady() {
        if (displaying)
            return false;

        if (!enabled)
            return false;

        // Any exception from canPlayAd counts as not ready.
        try {
            return Vungle.canPlayAd(zoneID);
        }
        catch (Throwable t) {
            return false;
        }
    }

    public boolean request() {
        if (!Vungle.isInitialized()) {
            log("request: not yet initialized");
            // Starts the SDK unless bidding is on and the exchange has already started it;
            // realStartNet does nothing if a start is running or done.
            if (!controller.vungleBidding || !MWMWX2Adapter.mwxVungleStarted)
                realStartNet();
            return false;
        }

        displaying = false;

        // An ad already cached for the zone is reported at once, with no new load.
        if (isAdReady()) {
            requestSuccess();
            return true;
        }

        Vungle.loadAd(zoneID, this);
        return true;
    }

    public boolean display() {
        if (!isAdReady())
            return false;

        AdConfig adConfig = new AdConfig();

        // set whether rewarded is subject to view completion
        if (rewarded)
            adConfig.setBackButtonImmediatelyEnabled(false);
        else if (noSkip)
            adConfig.setBackButtonImmediatelyEnabled(false);
        else
            adConfig.setBackButtonImmediatelyEnabled(true);



        // Interstitials silence other sound and leave the mute setting alone; rewarded ads are
        // muted only when controller.sounds is off.
        if (!rewarded)
            controller.silenceForDSP(netName, null);
        else
        if (controller.sounds)
            adConfig.setMuted(false);
        else
            adConfig.setMuted(true);

        controller.setNoStartStop();

        Vungle.playAd(zoneID, adConfig, this);

        return true;
    }

    @Override
    public void onAdEnd(String placementID, boolean completedView, boolean isCTAClicked) {

        displaying = false;

        if (isCTAClicked)
            reportClick();

        // Stored before the banner check, so addInfoToEvent sees it for banners as well.
        this.completedView = completedView;

        // Banner ends report no dismissal or reward.
        if (banners)
            return;

        // branch for rewarded
        if (rewarded) {
            adDismissed();

            // The reward follows the dismissal and only for a completed view.
            if (completedView)
                adRewarded();
        } else
            adDismissed();
    }

    @Override
    public void onAdEnd(String placementID) {
        // This overload only clears the flag and reports nothing.
        displaying = false;
    }

    @Override
    public void onAdStart(String placementID) {
        displaying = true;
    }

    @Override
    public void onAdLoad(String placementID) {

        // For banner adapters a load yields a banner only when one was requested; if fetching it
        // throws, the tier is told of the failure and the adapter is disabled.
        if (banners) {
            if (bannerRequested) {

                try {
                    vungleBanner = Banners.getBanner(zoneID, bannerAdConfig, this);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    bannerRequested = false;
                    if (activeTier != null)
                        activeTier.bannerLoadFailed(this);
                    disableAdapter();
                    return;
                }

                bannerRequested = false;

                if (activeTier != null)
                    activeTier.bannerLoaded(this);
            }
        }
        else
            requestSuccess();
    }

    @Override
    public void onError(String placementID, VungleException throwable) {

        try {
            displaying = false;

            if (throwable != null && throwable.getLocalizedMessage() != null) {
                log("onError: " + throwable.getLocalizedMessage());
            }

            // For banners, only a pending request is failed to the tier, and the full-screen path
            // below is skipped.
            if (banners) {
                if (bannerRequested) {
                    bannerRequested = false;
                    if (activeTier != null)
                        activeTier.bannerLoadFailed(this);
                }
                return;
            }

            // A full-screen error is reported only while a request is in progress; an error code
            // of 9 also disables the adapter, and any exception here is swallowed.
            if (requestInProgress)
                requestError();

            if (throwable instanceof VungleException)
                if (throwable.getExceptionCode() == 9)
                    disableAdapter();
        }
        catch (Exception e) {}
    }



    @Override
    public View getBannerView() {
        displayTime = System.currentTimeMillis();

        // Adds the current banner to the container and returns the container; returns null if no
        // banner was fetched.
        if (vungleBanner != null) {
            bannerView.addView(vungleBanner);
            return bannerView;
        }

        return null;
    }

    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public boolean getBanner(Activity act) {
        try {
            log("getBanner");
            // Off the main thread, the error is logged as critical, but the load still goes ahead.
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                controller.logCriticalError("getBanner should be called on main thread", null);
            }

            if (vungleBanner != null) {
                log("Vungle banner already showing");
                return false;
            }

            if (!Vungle.isInitialized()) {
                log("Vungle not yet initialized");
                if (!controller.vungleBidding || !MWMWX2Adapter.mwxVungleStarted)
                    realStartNet();

                return false;
            }

            if (bannerView == null) {
                bannerView = new FrameLayout(controller.getActivity(), null);
                bannerView.setHorizontalScrollBarEnabled(false);
                bannerView.setVerticalScrollBarEnabled(false);

                if (controller.isTablet()) {
                    bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
                } else {
                    bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
                }
            }

            // Built once and reused: muted, with leaderboard size on tablets and standard banner
            // size otherwise.
            if (bannerAdConfig == null) {
                bannerAdConfig = new BannerAdConfig();

                if (controller.isTablet())
                    bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER_LEADERBOARD);
                else
                    bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER);

                bannerAdConfig.setMuted(true);
            }

            // Returns true once loading starts; onAdLoad or onError reports the outcome to the
            // tier.
            bannerRequested = true;
            Banners.loadBanner(zoneID, bannerAdConfig, this);

            return true;
        } catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public void clearBanner() {

        try {
            log("clearBanner");
            // Removes and destroys the banner but keeps the container for reuse; clicked is reset
            // so the next banner starts unclicked.
            if (vungleBanner != null) {
                bannerView.removeView(vungleBanner);
                vungleBanner.destroyAd();
                vungleBanner = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        } catch (Throwable t) {
            // If teardown throws, the banner is still dropped and its display reported, so
            // getBanner can load a new one.
            t.printStackTrace();
            if (vungleBanner != null) {
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
            vungleBanner = null;
        }
    }

    @Override
    public boolean supportsBanners()
    {
        return true;
    }


    // from PlayAdCallback, not used
    @Override
    public void onAdRewarded(String placementID) {}
    @Override
    public void onAdViewed(String placementID) {}
    @Override
    public void onAdClick(String placementID) {}
    @Override
    public void onAdLeftApplication(String placementID) {}
    @Override
    public void creativeId(String creativeId) {}

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public String getSDKVersion()
    {
        // A fixed string, not read from the SDK.
        return "6.12.1";
    }
}
