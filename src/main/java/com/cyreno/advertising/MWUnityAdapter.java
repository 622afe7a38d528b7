/*
 * Connects the Unity Ads SDK to the MWAdNetAdapter contract for full-screen ads and banners.
 * adapterInit checks the device, SDK version, zone ID and app ID. startNet or realStartNet then
 * pushes consent metadata and starts the SDK once per process. request loads a full-screen ad by
 * zone, and the load callbacks set adReady and report success or error; display then shows the ad
 * while a static flag blocks every Unity instance. For banners, getBanner builds and loads a
 * BannerView, getBannerView hands it over as displayView, and clearBanner destroys it and reports
 * the display.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsLoadListener, IUnityAdsShowListener, BannerView.IListener {

    /**
     * Shared by all Unity adapters: the first netID seen becomes the app ID, and a later adapter
     * with a different netID only logs a config error.
     */
    protected static String unityAppID;

    /**
     * Static, so initialization runs once per process across instances; nothing here sets it back
     * to false.
     */
    private static boolean started;
    private boolean adReady;
    /**
     * Static, so while any Unity instance is showing, isAdReady on every instance returns false;
     * show completion or failure clears it.
     */
    private static boolean displaying;

    /**
     * Holds the banner being loaded, or loaded but not yet handed out; getBannerView moves it into
     * displayView.
     */
    private BannerView bannerView;
    private BannerView displayView;
    /**
     * Counts failed banner loads and is compared against attempts in onBannerFailedToLoad.
     */
    private int bannerErrors;

    @Override
    public void adapterInit(JSONObject params) {
        netName = "Unity";
        tdPlacementID = zoneID;

        // Old devices are marked unusable without any log entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            unusable = true;
            return;
        }
        if (!UnityAds.isSupported()) {
            unusable = true;
            log("Unity ads not supported on device");
            return;
        }


        String sdkVersion = getSDKVersion();

        // A version mismatch is only logged; the adapter stays usable.
        if (!sdkVersion.equals("4.6.1")) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch:" + sdkVersion);
        }


        // A null or empty zone ID is a config error and makes the adapter unusable.
        if (zoneID != null && zoneID.length() > 0) {
            checkUnity();

            if (unityAppID == null) {
                unityAppID = netID;
            }

            if (!unityAppID.equals(netID)) {
                controller.logConfigError("netid mismatch on source: " + sourceName);
            }

        } else {
            controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
            unusable = true;
        }
    }


    public String getSDKVersion() {
        return UnityAds.getVersion();
    }

    /**
     * The GDPR flag is written only for GDPR subjects; the CCPA check below runs either way.
     */
    public void revokeConsent() {
        MetaData metaData = new MetaData(activity);
        if (controller.subjectToGDPR) {
            metaData.set("gdpr.consent", false);
            metaData.commit();
        }
        String privString = controller.getCCPAPrivacyString();

        // Only a four-character CCPA string is acted on. Only an opt-out of sale (third character
        // 'Y', e.g. "1YYN") withdraws privacy consent here; any other value leaves the consent
        // metadata unchanged.
        if ((privString != null) && (privString.length() == 4)) {
            if (privString.charAt(2) == 'Y') {
                metaData.set("privacy.consent", false);
                metaData.commit();
            }
        }
    }


    /**
     * With Unity bidding on, the SDK start is deferred: request and getBanner call realStartNet
     * once they find the SDK uninitialized and the exchange has not started Unity.
     */
    public boolean startNet() {
        if (controller.unityBidding)
            return true;  // bidding start will call realStartNet();

        realStartNet();
        return true;
    }

    private void realStartNet() {

        if (!started) {
            started = true;
        }
        else
            return;

        // A GDPR subject without consent falls through to the CCPA branch. For example, "1YNN" has
        // 'N' as its third character and sets privacy.consent true; any third character other than
        // 'Y' or 'N' writes nothing.
        if (controller.subjectToGDPR && controller.consentObtained) {
            MetaData metaData = new MetaData(activity);
            metaData.set("gdpr.consent", true);
            metaData.commit();
        }
        else {
            String privString = controller.getCCPAPrivacyString();

            if ((privString != null) && (privString.length() == 4)) {
                MetaData metaData = new MetaData(activity);

                if (privString.charAt(2) == 'Y') {
                        metaData.set("privacy.consent", false);
                        metaData.commit();
                }
                else if (privString.charAt(2) == 'N') {
                        metaData.set("privacy.consent", true);
                        metaData.commit();
                }
            }
        }

        // The third argument is Unity's test-mode flag, so live ads are requested.
        UnityAds.initialize(activity, netID, false);
    }

    public boolean request() {
        // Cleared first so an earlier load cannot be reported as ready while this one is pending;
        // the result arrives later through onUnityAdsAdLoaded or onUnityAdsFailedToLoad.
        adReady = false;

        if (!UnityAds.isInitialized()) {
            if (controller.unityBidding && !MWMWX2Adapter.mwxUnityStarted)
                realStartNet();
            return false;
        }

        UnityAds.load(zoneID, this);
        return true;
    }


    public boolean isAdReady() {

        if (displaying)
            return false;

        return adReady;
    }


    public boolean display() {
        if (!isAdReady())
            return false;

        // Set before show so no Unity instance reports ready while this ad is up.
        displaying = true;

        if (!rewarded)
            controller.silenceForDSP(netName, null);

        controller.setNoStartStop();

        UnityAds.show(activity, zoneID, this);
        // Cleared so the same loaded ad is not shown twice; a new request is needed.
        adReady = false;

        return true;
    }

    public void onUnityAdsAdLoaded(String placementId) {
        adReady = true;
        requestSuccess();
    }

    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        adReady = false;
        log("onUnityAdsFailedToLoad: " + message);

        // A no-fill is kept apart from real errors, and requestMsgError is filled only for the
        // latter.
        if (error == UnityAds.UnityAdsLoadError.NO_FILL)
            requestMsg = "NO_FILL";
        else {
            requestMsg = "ERROR";
            requestMsgError = "" + error;
        }

        requestError();
    }


    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        // Show failure ends the display, so other Unity instances can show again. The adapter is
        // also disabled.
        displaying = false;
        adDismissed();

        if (rewarded)
            controller.addSWDisplayErrorEvent("rewarded", this, message);
        else
            controller.addSWDisplayErrorEvent("interstitial", this, message);

        disableAdapter();
    }

    public void onUnityAdsShowStart(String placementId) {
    }

    public void onUnityAdsShowClick(String placementId) {
        reportClick();
    }

    /**
     * Only a COMPLETED state grants the reward, after the dismissal is reported; any other state
     * only dismisses.
     */
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        displaying = false;
        adDismissed();

        if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED))
            adRewarded();
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 320 dp at density 2.0 gives 640 px, and 50 dp at 1.5 gives
        // 75 px.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Moves the loaded banner to displayView so the next getBanner does not destroy it, and stamps
     * displayTime; returns null if no banner was loaded.
     */
    public BannerView getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    public boolean getBanner(Activity act) {

        if (!UnityAds.isInitialized()) {
            if (controller.unityBidding && !MWMWX2Adapter.mwxUnityStarted)
                realStartNet();
            return false;
        }

        requestStartTime = System.currentTimeMillis();
        LinearLayout.LayoutParams params;

        // Only the container size depends on the tablet check (728x90 or 320x50 dp); the ad itself
        // is requested at the dynamic size.
        if (controller.isTablet()) {
            params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        } else {
            params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }

        params.gravity = Gravity.CENTER_HORIZONTAL;
        // A banner loaded or failed before and never taken by getBannerView is let go.
        if (bannerView != null)
            bannerView.destroy();
        // Returns true once loading starts; onBannerLoaded or onBannerFailedToLoad reports the
        // outcome to the active tier.
        bannerView = new BannerView(act, zoneID, UnityBannerSize.getDynamicSize(act));
        bannerView.setLayoutParams(params);
        bannerView.setListener(this);
        bannerView.load();
        return true;
    }

    public void clearBanner() {

        try {
            log("clearBanner");
            // Only the handed-out banner is torn down: detached from its parent, listener removed,
            // destroyed, and its display reported with dismissTime.
            if (displayView != null) {
                ViewGroup vg = (ViewGroup) displayView.getParent();
                if (vg!=null)
                    vg.removeView(displayView);
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Lets the displayed banner go, not the pending one, after an exception during teardown,
            // and reports its display.
            if (displayView != null) {
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
            displayView = null;
        }
    }

    public boolean supportsBanners()
    {
        return true;
    }

    public boolean doesNotifyOfReward() {
        return true;
    }

    public void onBannerLoaded(BannerView bannerView) {
        // Measured from the requestStartTime stamped in getBanner.
        responseTime = System.currentTimeMillis() - requestStartTime;

        if (activeTier != null)
            activeTier.bannerLoaded(this);
    }

    public void onBannerClick(BannerView bannerView) {

        // Only a click made while clicked is false sends the event, so repeat clicks on a banner
        // send one event.
        if (!clicked)
            controller.addSWClickEvent("banner", this);

        clicked = true;

        controller.setNoStartStop();

    }

    public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {

        try {
            responseTime = System.currentTimeMillis() - requestStartTime;

            bannerErrors++;

            // For example, with attempts of 3 the fourth failure disables the adapter; the tier is
            // still told of that failure.
            if (bannerErrors > attempts)
                disableAdapter();

            if (activeTier != null)
                activeTier.bannerLoadFailed(this);
        } catch (Throwable t) {
            log("onBannerFailed exception");
            t.printStackTrace();
        }
    }

    public void onBannerLeftApplication(BannerView bannerView) {
    }

}
