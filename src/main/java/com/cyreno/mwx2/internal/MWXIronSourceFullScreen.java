/*
 * Loads and shows ironSource demand-only full-screen ads from a bid payload, using rewarded video
 * or interstitial as the inherited rewarded flag selects. SDK callbacks are mapped onto the
 * bidder's loadSuccess, loadError, displayError, click, grantReward and dismiss. processPayload
 * must run first, to register this object as the listener and start loading the placement. display
 * then shows the ad only once the SDK reports it ready. Both methods catch any throwable and
 * return false, so SDK exceptions never reach the caller.
 */
package com.cyreno.mwx2.internal;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class MWXIronSourceFullScreen extends MWXFullScreenBidder implements ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {
    @Override
    public boolean processPayload() {
        try {
            if (rewarded) {
                IronSource.setISDemandOnlyRewardedVideoListener(this);
                IronSource.loadISDemandOnlyRewardedVideoWithAdm(activity, placement, payload);
            } else {
                IronSource.setISDemandOnlyInterstitialListener(this);
                IronSource.loadISDemandOnlyInterstitialWithAdm(activity, placement, payload);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean display() {
        try {
            if (rewarded) {
                if (IronSource.isISDemandOnlyRewardedVideoAvailable(placement)) {
                    // The listener is set again before showing because the setter is static on
                    // IronSource, and another instance's processPayload may have replaced it since
                    // this load.
                    IronSource.setISDemandOnlyRewardedVideoListener(this);
                    IronSource.showISDemandOnlyRewardedVideo(placement);
                    return true;
                }
            } else {
                if (IronSource.isISDemandOnlyInterstitialReady(placement)) {
                    IronSource.setISDemandOnlyInterstitialListener(this);
                    IronSource.showISDemandOnlyInterstitial(placement);
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // False covers both a placement that is not ready and a thrown error, so the caller cannot
        // tell the two apart.
        return false;
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        loadSuccess();
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
        // Load and show failures go to separate handlers, so a failed load is never reported as a
        // failed display.
        loadError(error.getErrorMessage());
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {

    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
        displayError(error.getErrorMessage());
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        click();
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        dismiss();
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {

    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        loadSuccess();
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
        loadError(error.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
        displayError(error.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        click();
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        // Only the rewarded-video path grants a reward; no interstitial callback here reaches
        // grantReward.
        grantReward();
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        dismiss();
    }
}
