package com.cyreno.mwx2.internal;

/**
 * Base of the banners that render a bid won by another network (Google, FAN, Vungle) inside a
 * Banner: the subclass loads the payload, adds its view to the banner and reports through the
 * banner's bidderLoaded, bidderError and bidderClicked.
 */
public abstract class MWX2BannerBidder {
    protected Banner banner;
    protected String payload;
    protected String placement;
    protected String appID;
    /**
     * The banner's size in dp, e.g. 320x50 or 728x90.
     */
    protected int width;
    protected int height;

    /**
     * Call before processPayload. Width and height are copied from the banner here, so the bidder
     * does not see a later change of the banner's size.
     */
    public void init(final Banner banner, final String payload, final String placement, final String appID) {
        this.banner = banner;
        this.payload = payload;
        this.placement = placement;
        this.appID = appID;
        this.width = banner.width;
        this.height = banner.height;
    }

    /**
     * Starts loading the payload; false when it could not even be started.
     */
    public abstract boolean processPayload();

    public abstract void clearBanner();
}
