package com.cyreno.mwx2;

/**
 * Told what happens to an MWXBanner: its ad loaded or failed, was clicked, expanded or collapsed,
 * and, for precacheAd, whether the response arrived.
 */
public interface MWXBannerListener {
	void onBannerLoaded(MWXBanner banner);

	void onBannerFailed(MWXBanner banner);

	void onBannerClicked(MWXBanner banner);

	void onBannerExpanded(MWXBanner banner);

	void onBannerCollapsed(MWXBanner banner);

	void onPrecacheLoaded(MWXBanner banner);

	void onPrecacheFailed(MWXBanner banner);
}
