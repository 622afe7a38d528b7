/*
 * Loads an ironSource demand-only banner from a bid payload and passes the SDK's callbacks on to
 * the owning banner. processPayload builds the layout at width by height, registers this object as
 * its listener and starts the load with the ad markup. The SDK then answers through
 * onBannerAdLoaded or onBannerAdLoadFailed. The bannerAd field links these steps: clearBanner
 * nulls it, and onBannerAdLoaded adds a view only while it is set.
 */
package com.cyreno.mwx2.internal;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class MWX2IronSourceBanner extends MWX2BannerBidder implements ISDemandOnlyBannerListener {
    private ISDemandOnlyBannerLayout bannerAd;

    @Override
    public boolean processPayload() {
        try {
            // Any throwable from building the layout or starting the load is printed and returned
            // as false, so the caller sees a failed start instead of an exception.
            bannerAd = new ISDemandOnlyBannerLayout(banner.activity, new ISBannerSize(width, height));
            bannerAd.setBannerDemandOnlyListener(this);
            IronSource.loadISDemandOnlyBannerWithAdm(banner.activity, bannerAd, placement, payload);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void clearBanner() {
        try {
            // Detaching the listener, destroying the SDK's banner and dropping the layout means
            // later SDK callbacks for this load do nothing.
            if (bannerAd == null) return;
            bannerAd.removeBannerListener();
            IronSource.destroyISDemandOnlyBanner(placement);
            bannerAd = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerAdLoaded(String instanceId) {
        try {
            if (bannerAd != null) {
                // The view is added before bidderLoaded, so the banner already holds the ad when
                // it is told of success; a throw in either step goes to bidderError instead.
                banner.addView(bannerAd.getBannerView());
                banner.bidderLoaded();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            banner.bidderError(t.getMessage());
        }
    }

    @Override
    public void onBannerAdLoadFailed(String instanceId, IronSourceError error) {
        banner.bidderError(error.getErrorMessage());
    }

    @Override
    public void onBannerAdClicked(String instanceId) {
        banner.bidderClicked();
    }

    @Override
    public void onBannerAdShown(String instanceId) {

    }

    @Override
    public void onBannerAdLeftApplication(String instanceId) {

    }
}
