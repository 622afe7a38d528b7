/*
 * Plugs the exchange into the ad-network controller. adapterInit reads the host and the Vungle app
 * id, startNet opens the exchange session and may start Vungle, and getBanner and getNative issue
 * requests whose results come back through the listener callbacks. A banner moves from bannerView
 * while it loads to displayView once getBannerView hands it out, and clearBanner tears the shown
 * one down. Banner callbacks compare against bannerView, so a banner that was handed out or
 * replaced cannot report a load or failure to the tier.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Native;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;

/**
 * Adapter for the in-house exchange: banners through MWXBanner and natives through Native, both
 * from the exchange host that the "MWXHost" parameter names (a host name, or a URL with scheme). When Vungle bids in the exchange
 * ("vungleappid" in the source), the exchange starts the Vungle SDK, and the Vungle adapter leaves
 * that start to it.
 */
public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener
{
	public static boolean mwxUnityStarted;
	/**
	 * Static, so across all adapter instances Vungle.init is called at most once while a start is
	 * pending or has succeeded; onError clears it so a later startNet can try again.
	 */
	public static boolean mwxVungleStarted;

	private String hostname;
	private String vungleAppID;
	private MWXBanner bannerView;
	private MWXBanner displayView;
	/**
	 * Counts failed banner loads for this adapter across requests; onBannerFailed compares it with
	 * attempts to decide when to disable the adapter.
	 */
	private int bannerErrors;

	@Override
	public void adapterInit(JSONObject config) {
		netName = "MWX2";
		tdPlacementID = netID;
		hostname = controller.getAdParams().getString("MWXHost", null);
		vungleAppID = config.optString("vungleappid", null);
	}

	@Override
	public String getSDKVersion() {
		return MWXSettings.SDK_VERSION;
	}

	@Override
	public boolean startNet() {
		if (hostname != null)
			MWXSettings.startSession(activity, hostname);
		// Vungle starts here only when the controller has Vungle bidding on, the source supplied
		// an app id, and no earlier start is pending or has succeeded.
		if (controller.vungleBidding && vungleAppID != null && !mwxVungleStarted) {
			// Set before the call rather than in onSuccess, so a second startNet during the
			// asynchronous start does not call Vungle.init again.
			mwxVungleStarted = true;
			Vungle.init(vungleAppID, activity.getApplicationContext(), new InitCallback() {
				public void onSuccess() { log("Vungle started for the exchange"); }
				public void onError(VungleException exception) { log("Vungle start failed"); mwxVungleStarted = false; }
				public void onAutoCacheAdAvailable(String placementID) {}
			});
		}
		return true;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public boolean supportsNative() {
		return true;
	}

	@Override
	public boolean getBanner(Activity act) {
		requestStartTime = System.currentTimeMillis();
		bannerView = MWXBanner.getBanner(act, netID, 0);
		bannerView.activity = act;
		// Standard banner sizes: 728x90 on tablets, 320x50 otherwise.
		bannerView.width = MWAdNetController.tablet ? 728 : 320;
		bannerView.height = MWAdNetController.tablet ? 90 : 50;
		if (hostname != null)
			bannerView.setHostname((hostname.startsWith("http") ? hostname : "https://" + hostname) + "/ads/adserver/m/ad");
		bannerView.setListener(this);
		bannerView.loadAd();
		return true;
	}

	@Override
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		// Moving the banner out of bannerView makes later callbacks for it fail the banner ==
		// bannerView checks, and leaves bannerView free for the next getBanner.
		displayView = bannerView;
		bannerView = null;
		if (displayView != null)
			displayView.allowClicks();
		return displayView;
	}

	@Override
	public void clearBanner() {
		if (displayView == null)
			return;
		ViewGroup parent = (ViewGroup) displayView.getParent();
		if (parent != null)
			parent.removeView(displayView);
		displayView.clearBanner();
		displayView = null;
		dismissTime = System.currentTimeMillis();
		controller.adDisplayEvent(this);
		// Reset so that the first click on the next shown banner is counted again.
		clicked = false;
	}

	public void onBannerLoaded(MWXBanner banner) {
		responseTime = System.currentTimeMillis() - requestStartTime;
		// Only the banner still loading is reported.
		if (banner == bannerView && activeTier != null)
			activeTier.bannerLoaded(this);
	}

	public void onBannerFailed(MWXBanner banner) {
		responseTime = System.currentTimeMillis() - requestStartTime;
		if (banner != bannerView)
			return;
		// For example, with attempts at 2 the third failure disables the adapter; the tier is
		// still told of that failure.
		if (++bannerErrors > attempts)
			disableAdapter();
		if (activeTier != null)
			activeTier.bannerLoadFailed(this);
	}

	public void onBannerClicked(MWXBanner banner) {
		if (!clicked)
			controller.addSWClickEvent("banner", this);
		clicked = true;
	}

	public void onBannerExpanded(MWXBanner banner) {}
	public void onBannerCollapsed(MWXBanner banner) {}
	public void onPrecacheLoaded(MWXBanner banner) {}
	public void onPrecacheFailed(MWXBanner banner) {}

	@Override
	public boolean getNative(final ACNativeAdRequest adRequest) {
		// Captured now, so a later failure reaches the tier that made this request even if
		// activeTier has changed by then.
		final MWAdNetTier tier = activeTier;
		// A one-element array lets the listener, which is built before the Native exists, reach
		// the ad it belongs to.
		final Native[] ad = new Native[1];
		ad[0] = new Native(adRequest.activity, netID, new Native.NativeAdListener() {
			public void nativeAdLoaded() {
				adRequest.error = false;
				adRequest.nativeAdMWX2 = ad[0];
				controller.addSWImpressionEvent("native", MWMWX2Adapter.this);
				adRequest.nativeAdLoaded();
			}

			public void nativeAdError() {
				if (tier != null)
					tier.nativeFail(adRequest);
			}
		});
		if (hostname != null)
			ad[0].setHostname(hostname + "/ads/adserver");
		ad[0].loadAd();
		return true;
	}
}
