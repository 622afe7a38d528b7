/*
 * Shows a bid payload as a banner through the Facebook ads library's AdView. processPayload picks
 * the view size from the inherited width and attaches a listener that forwards load, error and
 * click results to the owning banner. It then starts the load with the payload as the bid. The
 * view is added to the banner only once loading succeeds, and clearBanner destroys it and drops
 * the reference so a second call does nothing.
 */
package com.cyreno.mwx2.internal;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Initializes and handles all banner events
 *
 */
public class MWX2FANBanner extends MWX2BannerBidder {

    /**
     * Reference to the object used to display the banner
     */
    private AdView bannerView;

    /**
     * Loads the bid payload as a banner in the banner object
     */
    @Override
    public boolean processPayload() {
        try {
            // Only a width of exactly 728 gets the 90-pixel-high size; any other width, including
            // 0, falls back to the 50-pixel height.
            if (width == 728)
                bannerView = new AdView(banner.activity, placement, AdSize.BANNER_HEIGHT_90);
            else
                bannerView = new AdView(banner.activity, placement, AdSize.BANNER_HEIGHT_50);

            // FAN Listener
            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        banner.bidderError(adError.getErrorMessage());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        // The view joins the banner only here, after a successful load, so a
                        // failed load never shows an empty view.
                        banner.addView(bannerView);
                        banner.bidderLoaded();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    banner.bidderClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            AdView.AdViewLoadConfig config =
                    bannerView.buildLoadAdConfig().withAdListener(adListener).withBid(payload).build();
            bannerView.loadAd(config);
            // true only means the load was started; the outcome arrives later through the
            // listener.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // false reports that building the view, the listener or the load request threw before
            // the load could start.
            return false;
        }
    }

    /**
     * Destroys the banner view
     */
    @Override
    public void clearBanner() {
        try {
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
