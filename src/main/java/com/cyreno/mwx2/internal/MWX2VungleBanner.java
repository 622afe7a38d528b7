package com.cyreno.mwx2.internal;

import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

/**
 * Banner object for all Vungle bidder banners
 *
 */
public class MWX2VungleBanner extends MWX2BannerBidder implements LoadAdCallback, PlayAdCallback {
    /**
     * The view and the last host banner are static, so only one Vungle banner exists at a time
     * across all instances.
     */
    private static VungleBanner vungleBanner;
    private static boolean backToBack;
    private static Banner prevBanner = null;
    private BannerAdConfig bannerAdConfig;
    private boolean displayed;

    /**
     * Removes any previous Vungle banner and starts loading the
     * banner for the bid payload.
     */
    @Override
    public boolean processPayload() {
        try {
            // Before a new request, the banner still shown is removed from its previous host and
            // destroyed; backToBack is set only after that clearBanner call.
            if (null != prevBanner && null != vungleBanner) {
                prevBanner.removeView(vungleBanner);
                clearBanner();
                backToBack = true;
            }
            // Remembered so the next request can detach this banner's view.
            prevBanner = banner;

            bannerAdConfig = new BannerAdConfig();
            if (width == 728)
                bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER_LEADERBOARD);
            else
                bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER);
            // Banners are always loaded muted.
            bannerAdConfig.setMuted(true);
            Banners.loadBanner(placement, payload, bannerAdConfig, this);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Destroys the Vungle banner unless a new one was just requested
     */
    @Override
    public void clearBanner() {
        try {
            // backToBack makes one call skip destruction, and the flag is always reset afterwards,
            // so only that single following call is skipped.
            if (null != vungleBanner && !backToBack) {
                vungleBanner.destroyAd();
                vungleBanner = null;
            }
            backToBack = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void creativeId(String creativeId) {

    }

    @Override
    public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {

    }

    /**
     * Once the ad is loaded run Banner.bidderLoaded()
     *
     * @param id the ID of the loaded placement
     */
    @Override
    public void onAdLoad(String id) {
        try {
            // displayed is set before fetching the view, so any later error callback is no longer
            // reported as a bid error.
            displayed = true;
            // The load callback only signals readiness; the view is fetched here with the same
            // placement, payload and config used to load it.
            vungleBanner = Banners.getBanner(placement, payload, bannerAdConfig, this);
        } catch (Throwable e) {
            e.printStackTrace();
            banner.bidderError(e.getMessage());
            return;
        }
        banner.addView(vungleBanner);
        banner.bidderLoaded();
    }

    /**
     * Called in the case of an error
     *
     * @param id the ID of the placement that errored
     */
    @Override
    public void onError(String id, VungleException exception) {
        // Errors after a successful load are ignored so the banner is not told of a failure after
        // it was already told of a load.
        if (!displayed)
            banner.bidderError(exception.getMessage());
    }

    /**
     * Called when the ad is clicked
     *
     * @param id the ID of the placement that was clicked
     */
    @Override
    public void onAdClick(String id) {
        banner.bidderClicked();
    }

    @Override
    public void onAdStart(String placementReferenceId) {
    }

    @Override
    public void onAdEnd(String placementReferenceId) {
    }

    @Override
    public void onAdRewarded(String placementReferenceId) {
    }

    @Override
    public void onAdLeftApplication(String placementReferenceId) {
    }

    @Override
    public void onAdViewed(String placementReferenceId) {
    }
}
