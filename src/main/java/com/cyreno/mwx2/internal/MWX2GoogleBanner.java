package com.cyreno.mwx2.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Initializes and handles all banner events
 *
 */
public class MWX2GoogleBanner extends MWX2BannerBidder {

    /**
     * Reference to the object used to display the banner
     */
    private AdView bannerView;

    /**
     * Loads the bid payload as a banner in the banner object
     */
    @Override
    public boolean processPayload() {
        // Returns true once the request is sent; load success or failure arrives later through the
        // listener.
        try {
            bannerView = new AdView(banner.activity);
            // A width of 728 maps to the leaderboard size; any other width uses the standard
            // banner size.
            if (width == 728)
                bannerView.setAdSize(AdSize.LEADERBOARD);
            else
                bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId(placement);

            // Google Listener
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is added to the banner only when the ad has loaded, so nothing is
                    // shown for a failed request.
                    banner.addView(bannerView);
                    banner.bidderLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError err) {
                    banner.bidderError(err.getMessage());
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    banner.bidderClicked();
                }

                @Override
                public void onAdClosed() {
                }
            };
            // The listener must be set before loadAd so the loaded and failed callbacks are not
            // missed.
            bannerView.setAdListener(adListener);

            // The bid payload is passed as the ad string with the in-house request agent.
            AdRequest adRequest = new AdRequest.Builder()
                    .setAdString(payload)
                    .setRequestAgent("gbid_for_inhouse")
                    .build();

            bannerView.loadAd(adRequest);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the listener and destroys the banner view
     */
    @Override
    public void clearBanner() {
        try {
            if (bannerView != null) {
                // The listener is detached before destroy so no late callback reaches a banner
                // that has already cleared this bidder.
                bannerView.setAdListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
