/*
 * Wraps the AppLovin SDK as one ad source that serves interstitial, rewarded and banner ads,
 * driven by the controller through startNet, request, isAdReady, display and the banner methods.
 * SDK start-up happens once per process through static flags and finishes asynchronously; until
 * the initialized flag is set, request, isAdReady and getBanner decline. The adapter itself is the
 * listener for loads, display, clicks, video and rewards, so SDK callbacks flow back into the
 * base-class reporting calls. A reward is granted only after both the verification callback and
 * the ad's hiding have arrived, in either order.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

import org.json.JSONObject;

public class MWAppLovinAdapter extends MWAdNetAdapter implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener {

    /**
     * Shared by all instances; set once the SDK reports it is initialized.
     */
    private static AppLovinSdk appLovinSdk;

    /**
     * initStarted stops a second start-up; initialized records that the SDK callback has run.
     */
    private static boolean initStarted;
    private static boolean initialized;

    /**
     * Loaded interstitial; non-null means a non-rewarded ad is ready, and adHidden clears it.
     */
    private AppLovinAd appLovinAd;
    private AppLovinAd bannerAd;

    /**
     * bannerView is the view still loading; getBannerView moves it to displayView, which
     * clearBanner later tears down.
     */
    private AppLovinAdView bannerView;
    private AppLovinAdView displayView;
    private int bannerErrors;

    private AppLovinIncentivizedInterstitial rewardedAd;
    private AppLovinInterstitialAdDialog appLovinAdDialog;

    /**
     * Reward handshake: needReward means verification came before hiding, rewardDismissed means
     * hiding came first.
     */
    private boolean needReward;
    private boolean rewardDismissed;

    public void adapterInit(JSONObject config) {

        netName = "AppLovin";

        // Without a zone ID the adapter is marked unusable and startNet's other setup is never
        // reached through request.
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        tdPlacementID = zoneID;
        bannerErrors = 0;
    }

    public String getSDKVersion() {

        String version;

        try {
            version = AppLovinSdk.VERSION;
        }
        catch (Throwable ex) {
            version = "error";
        }

        return version;
    }

    public void revokeConsent() {

        if (controller.subjectToGDPR)
            AppLovinPrivacySettings.setHasUserConsent(false, activity);

        AppLovinPrivacySettings.setDoNotSell(true, activity);
    }

    public boolean startNet() {

        // When the controller runs the MAX mediation path, this direct integration stays off.
        if (controller.MAXActive)
            return false;

        // Later instances report success without re-initializing the shared SDK.
        if (initStarted)
            return true;

        initStarted = true;
        controller.AppLovinActive = true;

        if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, activity);
            }
        }

        String ccpaPrivacyString = controller.getCCPAPrivacyString();

        // The third character of the four-character US Privacy string is the opt-out-of-sale flag;
        // 'Y' sets do-not-sell.
        if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
            // sold
            if (ccpaPrivacyString.charAt(2) == 'Y')
                AppLovinPrivacySettings.setDoNotSell(true, activity);
        }

        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // The stored instance is what request and display use, so they must not run before
                // this callback.
                appLovinSdk = AppLovinSdk.getInstance(activity);
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
                initialized = true;
                log("AppLovin sdk initialized");
            }
        });

        return true;
    }

    public boolean request() {

        if (!initialized)
            return false;

        // A rewarded zone keeps one incentivized interstitial per adapter and re-preloads it;
        // other zones load into appLovinAd through adReceived or failedToReceiveAd.
        if (rewarded) {
            if (rewardedAd == null) {
                rewardedAd = AppLovinIncentivizedInterstitial.create(zoneID, appLovinSdk);
            }
            rewardedAd.preload(this);
        } else {
            appLovinSdk.getAdService().loadNextAdForZoneId(zoneID, this);
        }
        return true;
    }

    public boolean supportsBanners() {

        return true;
    }

    public boolean isAdReady() {

        if (!initialized)
            return false;

        if (rewarded) {
            if (rewardedAd != null) {
                try {
                    return rewardedAd.isAdReadyToDisplay();
                } catch (Throwable ex) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return appLovinAd != null;
        }
    }

    public boolean display() {

        // Reset for each showing so reward state from an earlier ad cannot carry over.
        needReward = false;
        rewardDismissed = false;

        if (isAdReady()) {

            controller.setNoStartStop();

            controller.silenceForDSP(netName,null);

            // Muting follows the controller's sound setting at display time.
            if (controller.sounds) {
                appLovinSdk.getSettings().setMuted(false);
            } else {
                appLovinSdk.getSettings().setMuted(true);
            }

            if (rewarded) {
                rewardedAd.show(activity, this, this, this);
            } else {

                // A new dialog is created for each interstitial and dropped again in adHidden.
                appLovinAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
                appLovinAdDialog.setAdClickListener(this);
                appLovinAdDialog.setAdDisplayListener(this);
                appLovinAdDialog.setAdVideoPlaybackListener(this);
                appLovinAdDialog.showAndRender(appLovinAd);
            }

            return true;

        } else {

            return false;
        }
    }

    @Override
    public void adReceived(final AppLovinAd ad) {

        // The same load callback serves banners and interstitials; the banners flag decides which
        // path runs.
        if (banners) {

            responseTime = System.currentTimeMillis() - requestStartTime;
            bannerAd = ad;
            if (activeTier != null) {
                activeTier.bannerLoaded(this);
            }

        } else {

            appLovinAd = ad;
            adID = String.valueOf(ad.getAdIdNumber());
            requestSuccess();
        }
    }

    @Override
    public void failedToReceiveAd(final int errorCode) {

        log("failedToReceiveAd:" + errorCode);

        if (banners) {

            responseTime = System.currentTimeMillis() - requestStartTime;

            // Pre-increment: with attempts 2, the third banner failure disables the adapter.
            if (++bannerErrors > attempts) {
                disableAdapter();
            }

            if (activeTier != null) {
                activeTier.bannerLoadFailed(this);
            }

        } else {
            requestError();
        }
    }


    @Override
    public void adDisplayed(AppLovinAd ad) {
    }

    @Override
    public void adHidden(AppLovinAd ad) {

        // Clearing the ad makes isAdReady false for non-rewarded zones until the next request
        // succeeds.
        appLovinAd = null;
        appLovinAdDialog = null;
        adDismissed();

        // Example: verified then hidden sets needReward, so this branch grants the reward; hidden
        // then verified sets rewardDismissed, and userRewardVerified grants it.
        if (rewarded) {
            if (needReward) {
                needReward = false;
                adRewarded();
            }
            else {
                rewardDismissed = true;
            }
        }
    }

    @Override
    public void videoPlaybackBegan(final AppLovinAd ad) {
    }

    @Override
    public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched) {
    }

    @Override
    public void adClicked(final AppLovinAd ad) {

        if (banners) {
            // A banner click event is sent only while clicked is still false.
            if (!clicked)
                controller.addSWClickEvent("banner",this);
            clicked = true;
        }
        else {
            reportClick();
        }
    }

    public boolean doesNotifyOfReward()
    {
        return true;
    }

    @Override
    public void userRewardVerified(final AppLovinAd ad, final Map response) {

        if (rewarded) {
            if (rewardDismissed) {
                rewardDismissed = false;
                adRewarded();
            }
            else {
                needReward = true;
            }
        }
    }

    @Override
    public void userOverQuota(final AppLovinAd ad, final Map response) {
    }

    @Override
    public void userRewardRejected(final AppLovinAd ad, final Map response) {
    }

    public void userDeclinedToViewAd(final AppLovinAd ad) {
    }

    /**
     * A failed validation request is handled like a verified reward, using the same handshake.
     */
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {
        log("validationRequestFailed");
        if (rewarded) {
            if (rewardDismissed) {
                adRewarded();
            }
            else {
                needReward = true;
            }
        }
    }


    /* Banners */

    public View getBannerView() {

        // Must follow a successful load, because it renders the stored bannerAd into the view that
        // getBanner created and then releases bannerView.
        displayTime = System.currentTimeMillis();

        displayView = bannerView;
        bannerView = null;
        displayView.renderAd(bannerAd);

        return displayView;
    }

    public boolean getBanner(Activity act) {

        try {
            log("getBanner");

            if (!initialized)
                return false;

            bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, zoneID, activity);
            bannerView.setAdLoadListener(this);
            bannerView.setAdClickListener(this);

            // Banner height is 90 dp on tablets and 50 dp otherwise, converted to pixels.
            int height = controller.isTablet() ? AppLovinSdkUtils.dpToPx(activity, 90) : AppLovinSdkUtils.dpToPx(activity, 50);
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

            // The load result comes back through adReceived or failedToReceiveAd, which notify the
            // active tier.
            bannerView.loadNextAd();

        } catch (Throwable ex) {
            log("Exception in getBanner");
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public void clearBanner() {

        try {
            log("clearBanner");
            // Only a banner that was actually displayed is removed, has its listeners detached,
            // and gets a dismiss time reported to the controller.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.setAdLoadListener(null);
                displayView.setAdClickListener(null);
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Even if teardown throws, a shown banner still has its dismissal reported, and the
            // view reference is dropped.
            if (displayView != null) {
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
            displayView = null;
        }
    }
}
