/*
 * Connects MWAdNetAdapter to the IronSource demand-only SDK for interstitial, rewarded, offerwall
 * and banner ads. adapterInit reads the app ID, and startNet initialises the SDK once per process
 * with privacy settings and registers this object as listener. request starts a load that the load
 * callbacks finish with requestSuccess or requestError, and display shows the loaded ad. Every
 * instance shares the static flags, which allow one load at a time, one initialisation and one
 * pause/resume pair. A reward earned before dismissal is held in needReward and granted when the
 * rewarded video closes.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter implements ISDemandOnlyRewardedVideoListener,
        ISDemandOnlyInterstitialListener, OfferwallListener, ISDemandOnlyBannerListener
{
    /**
     * App ID from the "appid" parameter; it is null when the parameter is absent, which makes the
     * adapter unusable.
     */
    private String appID;
    /**
     * App ID of the first adapter to run adapterInit; later adapters with a different ID are only
     * logged.
     */
    protected static String isAppID;
    /**
     * Set by the load callbacks or by an available offerwall, and cleared on request, close and
     * show failure; isAdReady returns it for non-offerwall ads.
     */
    private boolean adReady;
    /**
     * A reward that arrived before the ad was dismissed, granted in onRewardedVideoAdClosed;
     * display resets it.
     */
    private boolean needReward;

    /**
     * Shared by all instances: request sets it and the load callbacks clear it, so a second
     * request is refused until the first one gets an answer.
     */
    private static boolean IronSourceInProgress;
    /**
     * Shared so the SDK's pause and resume are each forwarded once, however many adapters receive
     * the lifecycle calls.
     */
    private static boolean paused;
    /**
     * Set after the first full startNet, so later calls only reset adReady and the offerwall
     * listener.
     */
    private static boolean initialized;

    /**
     * Banner load failures counted over this adapter's life; more failures than attempts disables
     * the adapter.
     */
    private int bannerErrors;
    ISDemandOnlyBannerLayout bannerView;

    @Override
    public void adapterInit(JSONObject adapterParams) {
        netName = "IronSource";
        tdPlacementID = zoneID;
        try {
            appID = adapterParams.getString("appid");
        } catch (Throwable t) {
        }

        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }

        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        checkUnity();

        if (isAppID == null) {
            isAppID = appID;
        }

        // A mismatch is logged but not rejected; the SDK is initialised with the app ID of
        // whichever adapter first gets past the initialised check in startNet.
        if (!isAppID.equals(appID)) {
            controller.logConfigError("appid mismatch on source: " + sourceName);
        }
    }

    @Override
    public void revokeConsent() {
        IronSource.setConsent(false);
    }

    @Override
    public  String getSDKVersion()
    {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public boolean supportsOfferwall() {
        return true;
    }

    @Override
    public boolean startNet() {
        adReady = false;
        if (offerwall) {
            IronSource.setOfferwallListener(this);
        }

        if (initialized) {
            return true;
        }
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        IronSource.setMediationType("CyreNo");

        // Under GDPR the consent flag follows controller.consentObtained; otherwise the CCPA
        // string decides do_not_sell.
        if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
                IronSource.setConsent(true);
            } else {
                IronSource.setConsent(false);
            }
        } else {
            String ccpaString = controller.getCCPAPrivacyString();
            // A 4-character string whose third character is 'Y' (e.g. "1YYN") marks do-not-sell;
            // any other value, or a missing one, sends "false".
            if (ccpaString != null && ccpaString.length() == 4) {
                if (ccpaString.charAt(2) == 'Y') {
                    IronSource.setMetaData("do_not_sell", "true");

                } else {
                    IronSource.setMetaData("do_not_sell", "false");
                }
            } else {
                IronSource.setMetaData("do_not_sell", "false");
            }
        }

        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);

        // The offerwall is initialised only when the controller has an offerwall tier, with the
        // user ID taken from MWAdNetController.isaqID, which is fetched first when it is null.
        if (controller.offerwallTier != null) {
            if (MWAdNetController.isaqID == null) {
                MWAdNetController.getISAQID(controller.activity);
            }
            IronSource.setUserId(MWAdNetController.isaqID);
            IronSource.init(activity, appID, IronSource.AD_UNIT.OFFERWALL);
        }

        // One demand-only init call covers the interstitial, rewarded and banner units.
        IronSource.initISDemandOnly(activity, appID, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.BANNER);
        initialized = true;
        return true;
    }

    @Override
    public boolean isAdReady() {
        if (offerwall) {
            try {
                return IronSource.isOfferwallAvailable();
            } catch (Throwable t) {
                return false;
            }
        }
        return adReady;
    }

    @Override
    public boolean request() {
        if (IronSourceInProgress) {
            log("Another IronSource request in progress");
            return false;
        }

        IronSourceInProgress = true;
        adReady = false;

        if (offerwall) {
            IronSource.setOfferwallListener(this);
            if (IronSource.isOfferwallAvailable()) {
                adReady = true;
                IronSourceInProgress = false;
                requestSuccess();
                return true;
            } else {
                IronSourceInProgress = false;
                return false;
            }
        }

        if (rewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.loadISDemandOnlyRewardedVideo(activity, zoneID);
        } else {
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.loadISDemandOnlyInterstitial(activity, zoneID);
        }
        return true;
    }

    @Override
    public boolean display() {
        log("display");
        needReward = false;

        if (!isAdReady()) {
            return false;
        }

        controller.setNoStartStop();
        if (offerwall) {
            IronSource.setOfferwallListener(this);
            IronSource.showOfferwall();
            return true;
        }

        if (rewarded) {
            //Check to see if the placement is capped before calling show
            if (IronSource.isRewardedVideoPlacementCapped(netID)) {
                return false;
            }
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.showISDemandOnlyRewardedVideo(zoneID);
        } else {
            //Check to see if the placement is capped before calling show
            if (IronSource.isInterstitialPlacementCapped(netID)) {
                return false;
            }
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.showISDemandOnlyInterstitial(zoneID);
        }
        return true;
    }

    @Override
    public void onResume() {
        if (!paused) {
            return;
        }
        paused = false;
        try
        {
            IronSource.onResume(activity);
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public void onPause() {
        if (paused) {
            return;
        }
        paused = true;

        try {
            IronSource.onPause(activity);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        IronSourceInProgress = false;
        // The adReady guard makes requestSuccess fire once per request even if the SDK reports
        // ready more than once, because request clears adReady first.
        if (!adReady) {
            adReady = true;
            requestSuccess();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
        IronSourceInProgress = false;
        adReady = false;
        log("No ad, error: " + error.getErrorMessage());
        int errorCode = error.getErrorCode();
        // These error codes count as no fill
        if (errorCode == 606 ||
                errorCode == 509 ||
                errorCode == 1158 ||
                errorCode == 1058 ||
                errorCode == 510) {
            requestMsg = "NO_FILL";
        } else {
            requestMsg = "ERROR";
            requestMsgError = "" + errorCode;
        }
        requestError();
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        //Interstitial Ad opened has been initiated.
        log("onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        adReady = false;
        adDismissed();
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
        log("Error while displaying ad: " + error.getErrorMessage());
        adDismissed();
        adReady = false;
        if (rewarded) {
            controller.addSWDisplayErrorEvent("rewarded", this, error.toString());
        } else {
            controller.addSWDisplayErrorEvent("interstitial", this, error.toString());
        }
        disableAdapter();
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        //Interstitial Ad clicked has been initiated.
        reportClick();
    }

    /************** rewarded video *****************/

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        IronSourceInProgress = false;
        if (!adReady) {
            adReady = true;
            requestSuccess();
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
        IronSourceInProgress = false;
        adReady = false;
        log("No ad, error: " + error.getErrorMessage());
        requestError();
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        adReady = false;
        // A deferred reward is granted only after the dismissal has been reported.
        adDismissed();
        if (rewarded) {
            if (needReward) {
                adRewarded();
            }
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
        log("Error while displaying ad: " + error.getErrorMessage());
        adDismissed();
        adReady = false;
        disableAdapter();
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        reportClick();
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        // When the inherited dismissed flag is already set, the reward is granted at once;
        // otherwise needReward holds it until onRewardedVideoAdClosed.
        if (dismissed) {
            adRewarded();
        } else {
            needReward = true;
        }
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        // nothing
    }

    // offerwall

    @Override
    public void onOfferwallAvailable(boolean available) {
        //Offerwall availability has been changed
    }

    @Override
    public void onOfferwallClosed() {
        adDismissed();
        // Asks the SDK for the credit balance, which arrives through onOfferwallAdCredited or
        // onGetOfferwallCreditsFailed.
        IronSource.getOfferwallCredits();
    }

    @Override
    public void onOfferwallOpened() {
        //Offerwall opened successfully
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError error) {
        adDismissed();
        adReady = false;
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // The controller receives both the credits from this update and the running total.
        controller.offerwallCredits(credits, totalCredits);
        // Always grant total credits balance
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error) {
        log("onGetOfferwallCreditsFailed: " + error.getErrorMessage());
    }

    @Override
    public View getBannerView() {
        // Each call stamps displayTime before handing out the view.
        displayTime = System.currentTimeMillis();
        return bannerView;
    }

    @Override
    public boolean getBanner(Activity act) {
        try {
            log("getBanner");
            if (bannerView != null) {
                return false;
            }
            if (controller.isTablet()) {
                bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.SMART);
            } else {
                bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.BANNER);
            }

            bannerView.setBannerDemandOnlyListener(this);

            IronSource.loadISDemandOnlyBanner(activity, bannerView, zoneID);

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
            if (bannerView != null) {
                ViewGroup vg = (ViewGroup) (bannerView.getParent());
                if (vg != null) {
                    vg.removeView(bannerView);
                }
                bannerView = null;
                dismissTime = System.currentTimeMillis();
                clicked = false;
                IronSource.destroyISDemandOnlyBanner(zoneID);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    /********* banner listeners *******/

    @Override
    public void onBannerAdLoaded(String instanceId) {
        // Reported only while a tier is active and the banner was not cleared during loading.
        if (activeTier != null) {
            if (bannerView != null) {
                activeTier.bannerLoaded(this);
                bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBannerAdLoadFailed(String instanceId, IronSourceError error) {
        log("onBannerAdLoadFailed: " + error.toString());
        bannerErrors++;
        // With attempts set to 3, the fourth failure disables the adapter; the count is not reset
        // when a load succeeds.
        if (bannerErrors > attempts) {
            disableAdapter();
        }

        // Dropping the view lets the next getBanner create a fresh one.
        bannerView = null;
        if (activeTier != null) {
            activeTier.bannerLoadFailed(this);
        }
    }

    @Override
    public void onBannerAdLeftApplication(String instanceId) {
    }

    @Override
    public void onBannerAdClicked(String instanceId) {
        reportClick();
    }

    @Override
    public void onBannerAdShown(String instanceId) {
        // do nothing
    }

}
