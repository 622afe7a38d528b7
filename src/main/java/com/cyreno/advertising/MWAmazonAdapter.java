/*
 * Connects the Amazon DTB SDK to the adapter framework for interstitials and banners. For an
 * interstitial, request fetches a bid and maps its price point to a price through the configured
 * "amazonprice" keyword table. It then loads an ad with the bid info, and the SDK listener
 * callbacks report back through requestSuccess and requestError. Banners instead reuse the bid
 * held by controller.amazonBidderAdapter and load a sized DTBAdView, which getBannerView hands out
 * and clearBanner removes. startNet sets up the SDK once per process, guarded by a static
 * controller flag.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAmazonAdapter extends MWAdNetAdapter implements DTBAdInterstitialListener, DTBAdBannerListener{
DTBAdInterstitial interstitial;
Boolean adReady;
private String amazonSlot;
private String amazonApp;
private String amazonKeywords;
private JSONArray amazonKeywordsPrices;
private double amazonPrice;
private String amazonPricePoint;
/**
 * Shared by all instances: holds the first amazonapp seen, so a later source with a different app
 * id is logged as a config error.
 */
protected static String amAppID;
private String bidInfo;
int bannerErrors;
DTBAdView bannerView;
DTBAdView displayView;

	@Override
	public boolean supportsBanners() {
		return true;
	}
	@Override
	public boolean supportsBidder() {
		return true;
	}

	/**
	 * Each entry needs "keyword" and "price". getString throws on a missing key, so the catch
	 * flags most bad tables: it clears the table and marks the adapter unusable. A missing
	 * "amazonprice" array just leaves no table.
	 */
	public void loadAmazonPrices(JSONObject json) {
		try {
			amazonKeywordsPrices = json.getJSONArray("amazonprice");
		} catch (Throwable t) {
			amazonKeywordsPrices = null;
		}

		if (amazonKeywordsPrices == null)
			return;

		try {
			for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
				JSONObject jobj = amazonKeywordsPrices.getJSONObject(i);
				if (jobj.getString("keyword") == null || jobj.getString("price") == null) {
					amazonKeywordsPrices = null;
					unusable = true;
					controller.logConfigError("amazonprice invalid");
					return;
				}
			}
		} catch (Throwable t) {	
			amazonKeywordsPrices = null;
			unusable = true;
			controller.logConfigError("amazonprice error");
		}
	}
	@Override
	public void adapterInit(JSONObject json) {
		netName = "Amazon";
		try {
			// A missing key throws here and leaves the field null, so the checks below reject the
			// source.
			amazonApp = json.getString("amazonapp");
			amazonSlot = json.getString("amazonslot");
		} catch (Throwable t) {
		}
		tdPlacementID = amazonSlot;
		if (amazonApp == null) {
			controller.logConfigError("Missing amazonapp: " +  sourceName);
			unusable = true;
			return;
		}
		if (amazonSlot == null) {
			controller.logConfigError("Missing amazonslot: " + sourceName);
			unusable = true;
			return;
		}
		// don't init if not a supported os
		if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
			unusable = true;
			amazonConfigured = false;
			return;
		}

		adReady = false;
		bannerErrors=0;
		loadAmazonPrices(json);
		checkUnity();

		if (amAppID == null)
			amAppID = amazonApp;
		if (!amAppID.equals(amazonApp))
			controller.logConfigError("amazonapp mismatch on source: "+ sourceName);
	}

	@Override
	public String getSDKVersion() {
		return AdRegistration.getVersion();
	}
	@Override
	public boolean startNet() {
		// Banner adapters skip SDK setup here.
		if (banners)
			return true;
		if (!MWAdNetController.AmazonInitialised) {
			try {
				AdRegistration.getInstance(amazonApp, activity);
				// Under GDPR the SDK is told consent yes or no, based on the controller's consent
				// flag.
				if (controller.subjectToGDPR) {
					AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
					if (controller.consentObtained)
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
					else
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
				}
				MWAdNetController.AmazonInitialised = true;
			} catch (Throwable t) {
				controller.logCriticalError("Error initializing Amazon", t);
				// A missing SDK class raises an alert unless alerts are suppressed or BuildType is
				// 1; in either case startNet returns false.
				if ((t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) &&
						!controller.noSupportAlert && AdControl2.BuildType != 1) {
					controller.errorAlert("Missing DTBAndroidSDK dependency");

				}
				return false;
			}
		}
		return true;
	}
	@Override
	public double getRealPrice() {
		return amazonPrice;
	}

	@Override
	public double getAdPrice() {
		// No price is reported without a loaded ad, except in test mode. A zero Amazon price falls
		// back to the base class price.
		if (!isAdReady() && !controller.testMode)
			return 0.0;
		log("getAdPrice amazonPrice=" + amazonPrice);
		return amazonPrice == 0.0 ? super.getAdPrice() : amazonPrice;
	}
	
	@Override
	public String getAdResponseInfo() {
		if (amazonPrice > 0.0)
			return "\nAmazon bid: " + amazonPrice;
		else
			return "\nAmazon bid: No bid";
	}
	@Override
	public void addInfoToEvent(HashMap<String, Object> info) {
		if (amazonPrice > 0.0)
			info.put("price", String.valueOf(amazonPrice));
	}


	@Override
	public boolean isAdReady() {
		// Ready only when an interstitial exists and its load callback has set adReady.
		if (interstitial == null)
			return false;
		return adReady;
	}
	@Override
	public boolean request() {
		adReady = false;
		requestAmazonBid();
		return true;
	}

	@Override
	public boolean display() {
		if (!isAdReady())
			return false;
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);
		interstitial.show();
		// Cleared after show so the same ad is not displayed twice.
		adReady = false;
		return true;
	}

	/**
	 * Sets amazonPrice from the first entry whose keyword matches the bid's price point, ignoring
	 * case. For example, point "p1" with entry {"keyword":"P1","price":"2.5"} gives 2.5. With no
	 * match the price stays 0.0, which onSuccess treats as a failure.
	 */
	private void findAmazonPrice() {
		if (amazonKeywordsPrices == null)
			return;

		try {
			for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
				JSONObject jobj = amazonKeywordsPrices.getJSONObject(i);
				String keyword = jobj.getString("keyword");
				if (keyword == null || !keyword.equalsIgnoreCase(amazonPricePoint))
					continue;
				String price = jobj.getString("price");
				if (price == null)
					continue;
				amazonPrice = Double.parseDouble(price);
				return;
			}
		} catch (Throwable t) {
			controller.logCriticalError("exception findAmazonPrice", t);
		}
	}
	//************ Video

	private void setupAd() {
		interstitial = new DTBAdInterstitial(activity, this);
		interstitial.fetchAd(bidInfo);
	}

	private void requestAmazonBid() {
		try {
			// State from any earlier bid is cleared first, so isAdReady is false until the new ad
			// loads.
			amazonKeywords = null;
			amazonPrice = 0.0;
			interstitial = null;
			DTBAdRequest loader = new DTBAdRequest();

			String ccpaPrivacyString = controller.getCCPAPrivacyString();
			// The privacy string is passed only when it has exactly four characters.
			if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4 ) {
				try {
					loader.putCustomTarget("us_privacy", ccpaPrivacyString);
				} catch (Throwable t) {
					System.out.println(t.getMessage());
				}
			}
			loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
			loader.loadAd(new DTBAdCallback() {
				@Override
				public void onFailure(AdError adError) {
					log("requestAmazonBid error: " + adError.getMessage());
					requestError();
				}

				@Override
				public void onSuccess(DTBAdResponse dtbAdResponse) {
					try {
						amazonKeywords = dtbAdResponse.getMoPubKeywords();
						amazonPricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
						log("amznSlots=" + amazonPricePoint);
						findAmazonPrice();
						// A bid without a configured price is reported as a failed request instead
						// of loading an ad.
						if (amazonPrice == 0.0) {
							log("unable to find Amazon price");
							requestError();
							return;
						}
						bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
						setupAd();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	@Override
	public void onAdClicked(View view) {
		// A banner click sends an event only while clicked is unset; interstitial clicks go
		// through reportClick.
		if (banners) {
			if (!clicked)
				controller.addSWClickEvent("banner", this);
			clicked = true;
		} else
			reportClick();
	}

	@Override
	public void onAdClosed(View view) {
		if (banners)
			return;
		adDismissed();
	}

	@Override
	public void onAdFailed(View view) {
		if (banners) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			// Banner failures beyond the attempts count disable the adapter. With attempts 2, the
			// third failure disables it.
			if (++bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		} else {
			interstitial = null;
			requestError();
		}
	}

	@Override
	public void onAdLeftApplication(View view) {

	}

	@Override
	public void onAdLoaded(View view) {
		if (banners) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			if (activeTier != null)
				activeTier.bannerLoaded(this);
			// A new controller bid is requested each time a banner loads.
			controller.requestAmazonBid();
		} else {
			adReady = true;
			requestSuccess();
		}
	}

	@Override
	public void onAdOpen(View view) {
	}

	@Override
	public void onImpressionFired(View impressionView) {

	}
	/**
	 * Moves the loaded view into displayView and clears bannerView, so the same view is not handed
	 * out twice.
	 */
	@Override
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;

	}
	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			// Detaches the shown view, stamps the dismiss time and reports the display. On an
			// exception the display is still reported if a view was shown.
			if (displayView != null) {
				ViewGroup par = (ViewGroup) displayView.getParent();
				if (par != null)
					par.removeView(displayView);
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (displayView != null) {
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
			displayView = null;
		}
	}
	/**
	 * Truncates to whole pixels: 320 dp at density 2.0 gives 640.
	 */
	public int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density);
	}
	@Override
	public boolean getBanner(Activity act) {
		try {
			log("getBanner");
			amazonPrice = 0.0;
			try {
				// Only logs when called off the main thread; the method carries on anyway.
				if (Looper.getMainLooper().getThread() != Thread.currentThread())
					controller.logCriticalError("getBanner should be called on main thread", null);
			} catch (Throwable t) {
			}
			controller.requestAmazonBid();
			// No banner is loaded unless the controller has keywords meeting this adapter's
			// priceFloor and a bid info string. The price is copied from that shared bid.
			if (controller.getAmazonKeywords(priceFloor) == null)
				return false;
			bidInfo = controller.amazonBidderAdapter.bidInfo;
			if (bidInfo == null)
				return false;
			amazonPrice = controller.amazonBidderAdapter.amazonPrice;
			requestStartTime = System.currentTimeMillis();
			bannerView = new DTBAdView(activity, this);
			// Tablets get a 728x90 dp view, other devices 320x50 dp.
			if (MWAdNetController.tablet)
				bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
			else
				bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));

			bannerView.fetchAd(bidInfo);

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
}
