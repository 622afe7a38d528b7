/*
 * Adapts the ironSource mediation SDK to MWAdNetAdapter for interstitial, rewarded, offerwall and
 * banner ads. Optional Amazon bid data is passed to ironSource as APS network data. adapterInit
 * reads the app ID and the Amazon app and slot from config. startNet registers with Amazon, starts
 * a bid and creates one MWISMManager, kept in a static field and shared by all instances. request,
 * display and getBanner delegate to that manager. The protected methods such as bannerLoaded,
 * didClose, didReward and impressionData take results and forward them to the controller or the
 * active tier. Impression data stored there feeds the price and event fields.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MWISMAdapter extends MWAdNetAdapter implements DTBAdCallback {
    /**
     * Static, so the first adapter's appID and controller create the manager, and later adapters
     * reuse it whatever their own appID.
     */
    private static MWISMManager ISM;
    /**
     * Counts banner load failures since init; once it exceeds attempts, the adapter is disabled.
     */
    private int bannerErrors;

    /**
     * Once this exceeds attempts, the Amazon slot and app are cleared and no further bids are
     * requested.
     */
    private int amazonFails;
    IronSourceBannerLayout bannerView;
    /**
     * Static and shared by all instances, so IronSource.onPause and onResume run once per
     * transition however many adapters exist.
     */
    private static boolean paused;
    private String amazonApp;
    private String amazonSlot;
    /**
     * Interstitial bid data held until the next request; while it is set, requestAmazon starts no
     * new bid. Banner bids are handed over at once and leave it null.
     */
    private JSONObject apsDataJson;
    private String appID;
    /**
     * Holds a reward that arrived before dismissal until didClose grants it.
     */
    private boolean needReward;
    /**
     * Latest impression data, reset by request, getBanner and clearBanner so values from an
     * earlier ad are dropped.
     */
    ImpressionData impData;

    /** @noinspection SameReturnValue*/
    @Override
    public boolean supportsBanners(){
        return true;
    }

    /** @noinspection SameReturnValue*/
    @Override
    public boolean supportsOfferwall(){
        return true;
    }

    /** @noinspection SameReturnValue*/
    @Override
    public boolean preemptDeadman(){
        return true;
    }

    @Override
    public void adapterInit(JSONObject config) {
        netName = "ISM";
        // A missing appid leaves appID null and marks the adapter unusable. tdPlacementID is
        // assigned before the check, so it mirrors appID either way.
        try {
            appID = config.getString("appid");
        } catch (Throwable ignored) {
        }
        tdPlacementID = appID;
        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }

        // get info for amazon
        try {
            // getString throws on the first missing key, so when amazonapp is absent, amazonslot
            // is never read.
            amazonApp = config.getString("amazonapp");
            amazonSlot = config.getString("amazonslot");
        } catch (Throwable ignored) {
        }
        // Having exactly one of the two set is a config error, and both are cleared so Amazon
        // stays off; having both null is silent.
        if ((amazonApp != null || amazonSlot != null) && (amazonApp == null || amazonSlot == null)) {
            controller.logConfigError("amazonApp and amazonSlot must both be configured");
            amazonApp = null;
            amazonSlot = null;
        }

        if (controller.isNetDisabled("Amazon")) {
            amazonApp = null;
            amazonSlot = null;
            log("Amazon bidding disabled by Disable param");
        }

        // Both counters restart at zero on each init.
        bannerErrors = 0;
        amazonFails = 0; // counts Amazon failures
    }

    /** @noinspection SameReturnValue*/
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public void revokeConsent() {
        IronSource.setConsent(false);
    }

    @Override
    public String getSDKVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    /** @noinspection SameReturnValue*/
    @Override
    public boolean startNet() {
        if (amazonApp != null) {
            // Registration with the Amazon app ID precedes the first bid below; under GDPR, the
            // consent status mirrors controller.consentObtained.
            AdRegistration.getInstance(amazonApp, activity);
            if (controller.subjectToGDPR) {
                AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                if (controller.consentObtained) {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                } else {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                }
            }
        }
        // requestAmazon returns at once when there is no slot, for rewarded ads, or while
        // interstitial bid data is pending.
        requestAmazon();
        if (ISM == null) {
            ISM = new MWISMManager(appID, controller);
        }

        if (offerwall) {
            // The manager holds a single offerwall adapter, so the last offerwall adapter to start
            // replaces any earlier one.
            ISM.offerwallAdapter = this;
        }

        return true;
    }

    @Override
    public double getRealPrice(){
        // Returns 0 when impression data, revenue or precision is missing. Revenue with RATE or
        // BID precision is multiplied by 1000: for example, 0.0025 with BID returns 2.5. Any other
        // precision returns the revenue unchanged.
        if (impData == null) {
            return 0;
        } else if (impData.getRevenue() == null) {
            return 0;
        }
        double revenue = impData.getRevenue();
        if (impData.getPrecision() == null){
            return 0;
        }
        String precision = impData.getPrecision();
        if (precision.equalsIgnoreCase("RATE") || precision.equalsIgnoreCase("BID")) {
            revenue = revenue * 1000.00;
        }
        return revenue;
    }

    @Override
    public String getAdResponseInfo(){
        // Gives the network that served the last impression, or null before any impression.
        if (impData == null){
            return null;
        }
        return impData.getAdNetwork();
    }

    /** @noinspection SpellCheckingInspection*/
    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        // Adds only fields that are present and non-empty. The price is written as a string with
        // the same 1000 scaling as getRealPrice, and is left out when precision is missing, even
        // if revenue exists.
        if (null != impData) {
            if (impData.getAdNetwork() != null) {
                event.put("network", impData.getAdNetwork());
            }
            if (impData.getRevenue() != null) {
                Double revenue = impData.getRevenue();
                if (impData.getPrecision() != null) {
                    String precision = impData.getPrecision();
                    if (precision.equalsIgnoreCase("RATE") || precision.equalsIgnoreCase("BID")) {
                        revenue = revenue * 1000.00;
                    }

                    event.put("price", String.valueOf(revenue));
                }
            }
            if (impData.getAb() != null && impData.getAb().length() > 0) {
                event.put("isab", impData.getAb());
            }

            if (impData.getSegmentName() != null && impData.getSegmentName().length() > 0) {
                event.put("issegment", impData.getSegmentName());
            }

            if (impData.getInstanceName() != null && impData.getInstanceName().length() > 0) {
                event.put("isinstancename", impData.getInstanceName());
            }

            if (impData.getInstanceId() != null && impData.getInstanceId().length() > 0) {
                event.put("isinstanceid", impData.getInstanceId());
            }
        }
    }

    @Override
    public void addInfoToSWEvent(HashMap<String, Object> event) {
        if (null != impData) {
            // Copies raw impression fields under irnsrc_ keys with no price scaling, and precision
            // is passed through as it stands.
            if (impData.getAdNetwork() != null) {
                event.put("irnsrc_ad_network", impData.getAdNetwork());
            }
            if (null != impData.getAb() && impData.getAb().length() > 0) {
                event.put("irnsrc_ab", impData.getAb());
            }
            if (impData.getSegmentName() != null && impData.getSegmentName().length() > 0) {
                event.put("irnsrc_segment_name", impData.getSegmentName());
            }
            if (impData.getInstanceName() != null && impData.getInstanceName().length() > 0) {
                event.put("irnsrc_instance_name", impData.getInstanceName());
            }
            if (impData.getInstanceId() != null && impData.getInstanceId().length() > 0) {
                event.put("irnsrc_instance_id", impData.getInstanceId());
            }
            if (impData.getAuctionId() != null && impData.getAuctionId().length() > 0) {
                event.put("irnsrc_auction_id", impData.getAuctionId());
            }
            if (impData.getAdUnit() != null && impData.getAdUnit().length() > 0) {
                event.put("irnsrc_ad_unit", impData.getAdUnit());
            }
            if (impData.getPrecision() != null && impData.getPrecision().length() > 0) {
                event.put("irnsrc_precision", impData.getPrecision());
            }
        }

    }

    private void requestAmazon() {
        // Starts an Amazon bid, adding a us_privacy target only when the CCPA string has exactly
        // four characters. Banners request 728x90 on tablets and 320x50 otherwise; any other
        // format requests an interstitial size. Results arrive in onSuccess or onFailure because
        // this adapter is the callback. Any throwable is swallowed and leaves no bid.
        try {
            if (amazonSlot == null) return;
            if (rewarded) return;
            if (apsDataJson != null) return;

            DTBAdRequest loader = new DTBAdRequest();
            String privacyString = controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4) {
                try {
                    loader.putCustomTarget("us_privacy", privacyString);
                } catch (Throwable t) {
                    System.out.println(t.getMessage());
                }
            }

            if (banners) {
                DTBAdSize dtbAdSize;
                if (MWAdNetController.tablet) {
                    log("TABLET");
                    dtbAdSize = new DTBAdSize(728, 90, amazonSlot);
                } else {
                    dtbAdSize = new DTBAdSize(320, 50, amazonSlot);
                }
                loader.setSizes(dtbAdSize);
            } else {
                DTBAdSize.DTBInterstitialAdSize size = new DTBAdSize.DTBInterstitialAdSize(amazonSlot);
                loader.setSizes(size);
            }
            loader.loadAd(this);
        } catch (Throwable ignored) {
        }
    }

    /** @noinspection NullableProblems*/
    @Override
    public void onFailure(AdError adError) {
        log("Amazon onFailure: " + adError.getMessage());
        // With attempts at 3, the fourth failure clears the slot and app, so later requestAmazon
        // calls return at once; a success does not reset the count.
        amazonFails++;
        if (amazonFails > attempts) {
            log("Amazon disabled");
            amazonSlot = null;
            amazonApp = null;
        }
    }

    /** @noinspection NullableProblems*/
    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        log("Amazon onSuccess");
        try {
            // Banner bids are handed to ironSource immediately and apsDataJson is cleared again,
            // so only interstitial bids stay pending until request() passes them on. Banner width
            // and height come from the first ad in the response.
            if (banners) {
                JSONObject apsData = new JSONObject();
                apsData.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                apsData.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));

                // add these data too
                apsData.put("uuid", amazonSlot);

                int width = dtbAdResponse.getDTBAds().get(0).getWidth();
                int height = dtbAdResponse.getDTBAds().get(0).getHeight();
                apsData.put("width", width);
                apsData.put("height", height);

                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.BANNER.toString(), apsData);
                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            } else {
                JSONObject apsData = new JSONObject();
                apsData.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                apsData.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));
                apsData.put("uuid", amazonSlot);

                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.INTERSTITIAL.toString(), apsData);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean isAdReady() {
        // An adapter that is neither offerwall nor rewarded is answered by interstitial readiness.
        if (offerwall) {
            return IronSource.isOfferwallAvailable();
        } else if (rewarded) {
            return IronSource.isRewardedVideoAvailable();
        } else {
            return IronSource.isInterstitialReady();
        }
    }

    @Override
    public boolean request() {
        // impData is cleared so that event info and price describe only the ad this request loads.
        // A pending Amazon interstitial bid is given to ironSource once, just before the
        // interstitial load, and then dropped. The true result means only that the request was
        // handed to the manager.
        impData = null;
        if (offerwall) {
            ISM.requestOfferwall(this);

        } else if (rewarded) {
            ISM.requestRewarded(this);

        } else {
            if (apsDataJson != null) {
                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            }
            ISM.requestInterstitial(this);
        }

        return true;
    }

    @Override
    public boolean display() {
        log("display");
        // needReward is reset so that a reward from an earlier showing cannot carry over to this
        // one.
        needReward = false;
        controller.setNoStartStop();

        if (offerwall) {
            return ISM.displayOfferwall(this);

        } else if (rewarded) {
            return ISM.displayRewarded(this);

        } else {
            return ISM.displayInterstitial(this);
        }
    }

    @Override
    public View getBannerView() {
        // Fetching the view marks the display time used for timing.
        displayTime = System.currentTimeMillis();
        return bannerView;
    }

    @Override
    public boolean getBanner(Activity act) {
        try {
            log("getBanner");
            controller.setBannerRefreshTime(99999);
            impData = null;
            // The load goes through the shared manager, after the controller's banner refresh time
            // is set to 99999.
            ISM.requestBanner(this);

            return true;
        }
        catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            impData = null;
            // Only an existing view is detached and destroyed; with no view, clearBanner just
            // resets impData. If an exception is thrown, the view reference is dropped anyway.
            if (bannerView != null) {
                ViewGroup parent = (ViewGroup) bannerView.getParent();
                if (parent != null) parent.removeView(bannerView);

                bannerView = null;
                dismissTime = System.currentTimeMillis();
                clicked = false;
                ISM.destroyBanner();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    protected void bannerLoaded(IronSourceBannerLayout banner) {
        // The view is kept even without an active tier, but it is made visible and reported only
        // when a tier is active.
        bannerView = banner;

        if (activeTier != null) {
            activeTier.bannerLoaded(this);
            banner.setVisibility(View.VISIBLE);
        }
    }

    protected void bannerFailed() {
        // if failed more than the allowed attempts, disable adapter
        bannerErrors++;
        // Example with attempts at 2: the first and second failures request a new Amazon bid, and
        // the third disables the adapter. The active tier is told of every failure either way.
        if (bannerErrors > attempts) {
            disableAdapter();
        }
        else {
            requestAmazon();
        }

        if (activeTier != null) {
            activeTier.bannerLoadFailed(this);
        }
    }

    @Override
    public void onResume() {
        if (!paused) return;
        paused = false;
        try {
            // Errors from the SDK on resume are ignored; the flag has already been cleared.
            IronSource.onResume(activity);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPause() {
        if (paused) return;
        paused = true;
        try {
            IronSource.onPause(activity);
        } catch (Throwable ignored) {
        }
    }

    protected void loadSuccess() {
        requestSuccess();
    }

    protected void loadError() {
        requestError();
    }

   protected void displayFail(String err) {
       // display error
       if (banners) {
           controller.addSWDisplayErrorEvent("banner", this, err);
       } else if (rewarded) {
           controller.addSWDisplayErrorEvent("rewarded", this, err);
       } else if (offerwall) {
           controller.addSWDisplayErrorEvent("offerwall", this, err);
       } else {
           controller.addSWDisplayErrorEvent("interstitial", this, err);
       }
    }

    protected void didClose() {
        if (impData != null && impData.getAdNetwork() != null) {
            log("didClose " + impData.getAdNetwork());
        }
        // Dismissal is reported first. A reward received while the ad was open is granted only
        // after that, and only for rewarded ads.
        adDismissed();
        if (rewarded && needReward) {
            adRewarded();
            needReward = false;
        }
    }

    protected void didClick() {
        reportClick();
    }

    protected void didReward() {
        // If the ad is already dismissed, the reward is granted at once; otherwise it waits for
        // didClose.
        if (dismissed) {
            adRewarded();
        }
        else {
            needReward = true;
        }
    }

    protected void impressionData(ImpressionData impressionData) {
        log("impressionData: " + impressionData.toString());
        // For banners, this is where the display and impression events are logged and the next
        // Amazon bid is started; other formats only store the data.
        impData = impressionData;
        if (banners) {
            controller.adDisplayEvent(this);
            controller.addSWImpressionEvent("banner", this);
            requestAmazon();
        }
    }

    protected void offerwallCredits(int credits, int totalCredits) {
        // Passes the credits for this event and the running total straight to the controller.
        controller.offerwallCredits(credits, totalCredits);
    }
}
