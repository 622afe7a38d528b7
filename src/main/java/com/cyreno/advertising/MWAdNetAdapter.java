package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the ad-network adapters (MW<network>Adapter), one instance per source of the ad
 * parameters. The tiers ask it for ads through preRequest and preDisplay; the network code reports
 * back through requestSuccess, requestError, adDismissed, adRewarded and reportClick.
 */
public abstract class MWAdNetAdapter
{
	public MWAdNetController controller;
	public Activity activity;
	public String sourceName;
	public String netName;
	public String netID;
	public String zoneID;
	public String tdPlacementID;
	public double priceFloor;
	public String priceFloorString;
	public int attempts;
	public int refreshOpt;
	public int sessionCap;
	public int dailyCap;
	public int displays;
	public int savedDailyDisplays;
	private int minSlot;
	private int maxSlot;

	public boolean enabled;
	public boolean unusable;
	public boolean usedForPrecache;
	public boolean rewarded;
	public boolean banners;
	public boolean nativeAds;
	public boolean offerwall;
	public boolean bidder;
	public ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();
	public MWAdNetTier activeTier;

	public boolean requestInProgress;
	public long requestStartTime;
	public long responseTime;
	public String requestMsg;
	public String requestMsgError;
	public String requestErrorMsg;
	public long displayTime;
	public long dismissTime;
	public boolean clicked;
	public boolean dismissed;
	public boolean amazonConfigured;
	public String adID;

	/**
	 * Fires deadmanTime ms after preRequest. It acts only while the request is still open, and its
	 * TIMEOUT survives requestError, which sets NO_FILL only when requestMsg is null.
	 */
	private Runnable DeadmanTask = new Runnable() {
		public void run() {
			if (requestInProgress) {
				log("request timeout");
				requestMsg = "TIMEOUT";
				requestError();
			}
		}
	};

	/**
	 * Posted by requestSuccess when the network gives an expiry, and removed once the ad is shown.
	 */
	private Runnable ExpireTask = new Runnable() {
		public void run() {
			expireAd();
		}
	};

	/**
	 * Reads what every source has (name, netid, zoneid, pricefloor, attempts, refresh, caps and
	 * slots), then lets the adapter read its own keys.
	 */
	void init(MWAdNetController c, JSONObject config) {
		controller = c;
		activity = c.getActivity();
		sourceName = config.optString("name", null);
		netID = config.optString("netid", null);
		zoneID = config.optString("zoneid", null);
		priceFloorString = config.optString("pricefloor", null);
		// An unparsable floor leaves priceFloor at 0 and drops the string, so getAdPrice falls
		// back to 0.
		try {
			if (priceFloorString != null)
				priceFloor = Double.parseDouble(priceFloorString);
		} catch (Throwable t) {
			controller.logConfigError("pricefloor invalid source=" + sourceName);
			priceFloorString = null;
		}
		// Missing or non-numeric keys give the default. Negative values are logged but kept.
		attempts = getPositiveIntParam(config, "attempts", 3);
		refreshOpt = getPositiveIntParam(config, "refresh", 0);
		sessionCap = getPositiveIntParam(config, "sessioncap", 0);
		dailyCap = getPositiveIntParam(config, "dailycap", 0);
		minSlot = getPositiveIntParam(config, "minslot", 0);
		maxSlot = getPositiveIntParam(config, "maxslot", 0);
		enabled = true;
		if (shouldCheckNetID() && netID == null) {
			controller.logConfigError("netid missing source=" + sourceName);
			unusable = true;
			return;
		}
		// The saved count is read only when there is a daily cap. On a new day it starts from 0,
		// because the stored value belongs to an earlier day.
		if (dailyCap > 0)
			savedDailyDisplays = controller.getNewDay() ? 0 : getPreferences().getInt(sourceName + "SDailyDisplays", 0);
		adapterInit(config);
	}

	public abstract void adapterInit(JSONObject config);

	public abstract boolean startNet();

	public abstract String getSDKVersion();

	public boolean request() { return false; }
	public boolean isAdReady() { return false; }
	public boolean display() { return false; }

	public boolean shouldCheckNetID() { return true; }
	public boolean supportsBanners() { return false; }
	public boolean supportsNative() { return false; }
	public boolean supportsOfferwall() { return false; }
	public boolean supportsBidder() { return false; }
	public boolean supportsBannerPrecache() { return false; }
	/** The larger the value, the more this source is preferred as the rewarded bid source; 0 is none. */
	public int supportsRVBidder() { return 0; }
	/** True when the network reports a completed rewarded ad (the adapter then calls adRewarded). */
	public boolean doesNotifyOfReward() { return false; }
	/** True when the network times its own requests, so no deadman timer runs. */
	public boolean preemptDeadman() { return false; }
	/** Minutes a loaded ad stays valid; 0 is for ever. */
	public int getAdExpirationTime() { return 0; }

	public boolean getBanner(Activity act) { return false; }
	public View getBannerView() { return null; }
	public void clearBanner() {}
	public boolean getNative(ACNativeAdRequest adRequest) { return false; }
	public void startBannerPrecache() {}
	public void stopBannerPrecache() {}
	public double getPrecachePrice() { return 0; }

	/** The price the network reported for the shown or loaded ad, 0 when it reported none. */
	public double getRealPrice() { return 0; }

	/** The price the tiers compare: the reported price, else the source's floor. */
	public double getAdPrice() {
		double price = getRealPrice();
		// A reported 0 with a floor of 2.5 gives 2.5.
		return price > 0 ? price : priceFloor;
	}

	public double getBannerPrice() { return getAdPrice(); }
	public String getAdResponseInfo() { return null; }
	public void addInfoToEvent(HashMap<String, Object> event) {}
	public void addInfoToSWEvent(HashMap<String, Object> event) {}

	public void revokeConsent() {}
	public void onPause() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
	public boolean onBackPressed() { return false; }

	void addTier(MWAdNetTier tier) {
		// A tier is listed once, however often it adds this source.
		if (!tiers.contains(tier))
			tiers.add(tier);
	}

	void removeTier(MWAdNetTier tier) {
		tiers.remove(tier);
		// Clearing activeTier keeps later request results from reaching a tier that no longer
		// holds this source.
		if (activeTier == tier)
			activeTier = null;
	}

	/**
	 * Flags are checked in order, so a source marked both banners and rewarded counts as a banner.
	 */
	MWAdNetController.AdTypes getAdType() {
		if (banners)
			return MWAdNetController.AdTypes.BANNER;
		if (nativeAds)
			return MWAdNetController.AdTypes.NATIVE;
		return rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL;
	}

	String getEventType() {
		if (offerwall)
			return "offerwall";
		return getAdType().name().toLowerCase();
	}

	/** minslot and maxslot bound the ads of a type, counted from 1, that this source may fill. */
	boolean isAdSlotOutOfRange(MWAdNetController.AdTypes type) {
		int slot = controller.getNextSlot(type);
		// 0 leaves a bound off. With minslot 2 and maxslot 4, the first ad and the fifth onward
		// are refused.
		return (minSlot > 0 && slot < minSlot) || (maxSlot > 0 && slot > maxSlot);
	}

	/** Called by a tier to load an ad; the result comes back through requestSuccess or requestError. */
	boolean preRequest(MWAdNetTier tier) {
		if (!enabled || unusable)
			return false;
		if (isAdSlotOutOfRange(getAdType()))
			return false;
		// The daily cap counts this session's displays plus those saved earlier today. With
		// dailycap 5, 3 saved and 2 shown, the request is refused.
		if ((sessionCap > 0 && displays >= sessionCap) || (dailyCap > 0 && displays + savedDailyDisplays >= dailyCap))
			return false;
		// Set before request(), since a network may report success or error before request()
		// returns.
		activeTier = tier;
		requestInProgress = true;
		requestStartTime = System.currentTimeMillis();
		requestMsg = null;
		if (!preemptDeadman()) {
			// Removed first so only one timeout is pending per source.
			controller.getHandler().removeCallbacks(DeadmanTask);
			controller.getHandler().postDelayed(DeadmanTask, controller.deadmanTime);
		}
		boolean result;
		// An exception from the network counts as a refused request.
		try {
			result = request();
		} catch (Throwable t) {
			controller.logCriticalError("exception in request for " + sourceName, t);
			result = false;
		}
		// If the network already reported, requestInProgress is false and nothing more happens.
		// Otherwise the request ends quietly, with no requestError, and the tier learns of it only
		// from the false return.
		if (!result && requestInProgress) {
			requestInProgress = false;
			controller.getHandler().removeCallbacks(DeadmanTask);
		}
		return result;
	}

	protected void requestSuccess() {
		controller.getHandler().removeCallbacks(DeadmanTask);
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		requestMsg = "SUCCESS";
		controller.addSWRequestEvent(false, getEventType(), this);
		if (getAdExpirationTime() > 0) {
			controller.getHandler().removeCallbacks(ExpireTask);
			// Minutes become milliseconds as a long: 30 gives 1800000.
			controller.getHandler().postDelayed(ExpireTask, getAdExpirationTime() * 60000L);
		}
		if (activeTier != null)
			activeTier.requestSuccess(this);
	}

	protected void requestError() {
		controller.getHandler().removeCallbacks(DeadmanTask);
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		// A message set earlier, such as TIMEOUT, is kept.
		if (requestMsg == null)
			requestMsg = "NO_FILL";
		controller.addSWRequestEvent(true, getEventType(), this);
		if (activeTier != null)
			activeTier.requestError(this);
	}

	/** Called by a tier to show the loaded ad. */
	boolean preDisplay(MWAdNetTier tier) {
		// A refused source leaves activeTier, dismissed and clicked unchanged.
		if (!enabled || !isAdReady())
			return false;
		activeTier = tier;
		dismissed = false;
		clicked = false;
		// A failed display has still taken activeTier and reset dismissed and clicked, but it
		// counts no display.
		if (!display())
			return false;
		controller.getHandler().removeCallbacks(ExpireTask);
		displayTime = System.currentTimeMillis();
		// Counted only once display() succeeds.
		++displays;
		if (dailyCap > 0)
			updateDailyDisplays();
		controller.adDisplayed(this);
		return true;
	}

	protected void adDismissed() {
		// Only the first dismissal after a display reaches the controller; preDisplay resets the
		// flag.
		if (dismissed)
			return;
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		controller.adDismissed(this);
	}

	protected void adRewarded() {
		controller.adRewarded(this);
	}

	protected void reportClick() {
		clicked = true;
		controller.adClicked(this);
	}

	/** The loaded ad may no longer be shown. */
	public void expireAd() {
		adExpired();
	}

	protected void adExpired() {
		// A copy is walked, so tier callbacks may change tiers while the loop runs.
		for (MWAdNetTier tier : new ArrayList<MWAdNetTier>(tiers))
			tier.adExpired(this);
	}

	/** Takes this source out of every tier; it is not asked again in this session. */
	protected void disableAdapter() {
		log("disableAdapter");
		enabled = false;
		for (MWAdNetTier tier : new ArrayList<MWAdNetTier>(tiers))
			tier.removeAdapter(this);
	}

	/** Loads a new ad over a ready one, for sources whose bids go stale (refresh in the source). */
	void refresh() {
		// Unlike preRequest, this skips the caps, the slot range and the deadman timer, and keeps
		// activeTier.
		request();
	}

	void updateDailyDisplays() {
		// The stored value is always saved plus session displays, so each write replaces the last:
		// 3 saved and 2 shown store 5.
		getPreferences().edit().putInt(sourceName + "SDailyDisplays", savedDailyDisplays + displays).apply();
	}

	private SharedPreferences getPreferences() {
		// The same preferences file the controller uses.
		return activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
	}

	/** Warns when a network whose SDK also comes with Unity's own ads runs in a Unity game. */
	protected void checkUnity() {
		if (controller.unity)
			log(netName + " in a Unity game, Unity mediation " + controller.unityVersion);
	}

	protected int getPositiveIntParam(JSONObject obj, String name, int dflt) {
		try {
			int value = obj.getInt(name);
			if (value < 0)
				controller.logConfigError("negative value for " + name + " source:" + sourceName);
			return value;
		} catch (Throwable e) {
			return dflt;
		}
	}

	protected void log(String str) {
		if (MWAdNetController.logging)
			Log.d("MWAdNetAdapter", sourceName + ": " + str);
	}
}
