/*
 * Loads the ad parameters, builds the networks and tiers from them, and routes the game's ad calls
 * to those tiers. The constructor reads stored consent and day state, starts the advertising-id
 * request on a background thread and starts AdParams2. Each parameter change is posted to the
 * main-thread handler. The first change that holds a Sources section builds the adapters by
 * reflection, groups the tiers by type in priority order, starts the networks and starts the
 * interstitial waterfall. Adapters report back through adDisplayed, adDismissed, adRewarded and
 * adClicked, which update the adDisplaying gate, lastAdTime, counts, revenue and the last-network
 * list, and tell the Unity facade. The static instance lets the internal video's static callbacks
 * reach the controller.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.MWXSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hub behind AdControl2: loads the ad parameters, builds one adapter per source and the tiers
 * over them, runs the interstitial waterfall, and shows rewarded, banner, native, offerwall and
 * internal ads. Display counts, revenue and the last networks are kept here too.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks
{
	/**
	 * The ordinals index nextSlot and revenue, which are sized from values(), so a new type gets
	 * its own counter in both.
	 */
	public enum AdTypes { INTERSTITIAL, REWARDED, BANNER, NATIVE }

	/**
	 * Static flags shared with the adapters; MWAdNetAdapter.log reads logging.
	 */
	public static boolean logging;
	public static boolean AndroidGo;
	public static boolean AmazonInitialised;
	public static boolean tablet;
	public static String isaqID;
	/**
	 * The most recently constructed controller; internalAdClicked and internalVideoDismissed act
	 * on it and do nothing while it is null.
	 */
	private static MWAdNetController instance;

	public Activity activity;
	public Handler handler;
	public String version;
	public boolean unity;
	public String unityVersion;
	public AudioManager audio;
	public boolean sounds = true;
	public boolean testMode;
	public boolean noSupportAlert;
	public boolean supportV4;
	public boolean supportV7Recycler;
	public boolean coppa;
	public boolean enableFAN;

	// consent and privacy
	public boolean subjectToGDPR;
	/**
	 * Overwritten in the constructor from the stored "consent" value, and forced false when coppa
	 * is set.
	 */
	public boolean consentObtained = true;
	public boolean limitAdTracking;
	public boolean limitAdTrackingSet;
	public String deviceAdvertisingID;
	public String mwGender;
	public String mwAgeRange;
	private String ccpaPrivacyString;

	// settings from the parameters
	public int minAdTime;
	/**
	 * minAdTime is in milliseconds, while adDelayTime and rapidAdDelay keep the raw parameter
	 * values.
	 */
	public int adDelayTime;
	public int rapidAdDelay;
	public int bannerRefreshTime = 30000;
	/**
	 * Milliseconds an adapter's request may run before its deadman task reports TIMEOUT; adapters
	 * read it in preRequest.
	 */
	public int deadmanTime = 15000;
	public boolean rvBidding;
	public boolean unityBidding;
	public boolean vungleBidding;
	public boolean admobHybrid;
	public boolean admobIntBlocked;
	public boolean admobRwdBlocked;
	public boolean admobBackgroundInit;
	public boolean ismSegment;
	public String currentInternalURL;
	public String currentInternalKochavaURL;
	public String backupInternalURL;
	private String internalCreative;
	private String internalImpressionURL;

	// network state shared by the adapters
	public boolean admobStarted;
	public boolean admobInitialized;
	public boolean AppLovinActive;
	public boolean MAXActive;
	public boolean haveISM;
	/**
	 * The first source built as an MWAmazonBidderAdapter; startAdapters starts it even when no
	 * tier uses it.
	 */
	public MWAmazonBidderAdapter amazonBidderAdapter;

	// state of the game's calls
	public String placement;
	public String placementBanner;
	public String placementNative;
	public int adsShown;
	public long lastAdTime;
	public boolean adWasDisplayed;
	public boolean internalAdShowing;
	private boolean internalRewarded;
	/**
	 * True while a full-screen network ad is up. It blocks displayAd, displayRewardedAd and
	 * displayOfferwall; adDisplayed assigns it and adDismissed clears it.
	 */
	private boolean adDisplaying;
	/**
	 * Set by setNoStartStop before an ad activity covers the game, so the lifecycle callbacks skip
	 * the stop and start it causes; adDismissed clears it.
	 */
	private boolean noStartStop;
	private boolean started;
	/**
	 * Computed once in the constructor; adapters with a daily cap start from zero saved displays
	 * when it is true.
	 */
	private boolean newDay;

	private final MWActivity mwActivity;
	private final AdTestListener2 testListener;
	private AdParams2 adParams;
	private MWIDController idController;
	/**
	 * Keyed by each source's "name"; a second source with the same name replaces the first in this
	 * map.
	 */
	private final HashMap<String, MWAdNetAdapter> sourcesByName = new HashMap<String, MWAdNetAdapter>();
	private final ArrayList<MWAdNetTier> interstitialTiers = new ArrayList<MWAdNetTier>();
	private final ArrayList<MWAdNetTier> rewardedTiers = new ArrayList<MWAdNetTier>();
	private final ArrayList<MWAdNetTier> nativeTiers = new ArrayList<MWAdNetTier>();
	/**
	 * Only the first banner tier in priority order is kept here, and the same holds for
	 * offerwallTier.
	 */
	private MWAdNetTier bannerTier;
	public MWAdNetTier offerwallTier;

	// statistics
	private final int[] nextSlot = new int[AdTypes.values().length];
	private final double[] revenue = new double[AdTypes.values().length];
	/**
	 * Newest first, trimmed to five entries by addLastAdNet.
	 */
	private final LinkedList<String> lastAdNets = new LinkedList<String>();
	private String lastDisplayAdNetworkName;
	private String lastRewardedAdNetworkName;
	private String lastRewardedAdSourceName;
	private boolean lastRewardedAdClicked;

	/**
	 * The order matters: activity must be set before isTablet and the preference reads, and the
	 * listener is added before adParams.start so the first parameters reach paramsChanged.
	 */
	public MWAdNetController(MWActivity act, String paramsName, AdTestListener2 testListener, boolean COPPA, boolean enableFAN)
	{
		instance = this;
		mwActivity = act;
		activity = act.getActivity();
		this.testListener = testListener;
		this.coppa = COPPA;
		this.enableFAN = enableFAN;
		// Bound to the main looper, so everything posted here runs on the main thread. This
		// includes applyParams and the adapters' deadman and expiry tasks.
		handler = new Handler(Looper.getMainLooper());
		tablet = isTablet();
		supportV4 = hasClass("androidx.core.content.ContextCompat") || hasClass("android.support.v4.content.ContextCompat");
		supportV7Recycler = hasClass("androidx.recyclerview.widget.RecyclerView") || hasClass("android.support.v7.widget.RecyclerView");
		if (MWXSettings.context == null)
			MWXSettings.context = activity.getApplicationContext();
		getISAQID(activity);
		newDay = checkNewDay();
		SharedPreferences sp = getPreferences();
		// Defaults to true when no choice has ever been stored.
		consentObtained = sp.getBoolean("consent", true);
		ccpaPrivacyString = sp.getString("ccpa", null);
		// content for children is neither personalised nor sold
		if (coppa) {
			consentObtained = false;
			ccpaPrivacyString = "1YYN";
		}
		// Lets the controller follow the game activity's start, stop, resume and pause; the
		// callbacks below ignore any other activity.
		activity.getApplication().registerActivityLifecycleCallbacks(this);
		idController = new MWIDController(act, this);
		// The advertising-id lookup runs on its own thread so the constructor does not wait for
		// it.
		new Thread(() -> idController.requestDeviceAdvertisingID()).start();
		adParams = new AdParams2(activity, paramsName, true);
		adParams.addListener(this);
		adParams.start();
	}

	/* ---------- parameters, sources and tiers ---------- */

	public void paramsChanged()
	{
		// AdParams2 calls from its own thread; everything else here runs on the main thread
		handler.post(this::applyParams);
	}

	/**
	 * Runs on every parameter change. Settings are re-read each time, but sources and tiers are
	 * built only once. Integer parameters given in seconds become milliseconds: Deadman 20 gives
	 * 20000. A missing key keeps the current value, since the default is the current value divided
	 * by 1000; for example, 30000 becomes 30 and then 30000 again.
	 */
	private void applyParams()
	{
		try {
			// Once logging is on, a later parameter set cannot turn it off here.
			logging = logging || adParams.getBool("Logging", false);
			subjectToGDPR = adParams.getBool("GDPR", false);
			minAdTime = adParams.getInt("MinAdTime", 0) * 1000;
			adDelayTime = adParams.getInt("AdDelay", 0);
			rapidAdDelay = adParams.getInt("RapidAdDelay", 0);
			bannerRefreshTime = adParams.getInt("BannerRefresh", bannerRefreshTime / 1000) * 1000;
			deadmanTime = adParams.getInt("Deadman", deadmanTime / 1000) * 1000;
			rvBidding = adParams.getBool("RVBidding", false);
			unityBidding = adParams.getBool("UnityBidding", false);
			vungleBidding = adParams.getBool("VungleBidding", false);
			admobHybrid = adParams.getBool("AdmobHybrid", false);
			admobIntBlocked = adParams.getBool("AdmobIntBlocked", false);
			admobRwdBlocked = adParams.getBool("AdmobRwdBlocked", false);
			admobBackgroundInit = adParams.getBool("AdmobBackgroundInit", false);
			ismSegment = adParams.getBool("ISMSegment", false);
			testMode = adParams.getBool("TestMode", false);
			noSupportAlert = adParams.getBool("NoSupportAlert", false);
			internalCreative = adParams.getString("InternalCreative", null);
			currentInternalURL = adParams.getString("InternalURL", null);
			currentInternalKochavaURL = adParams.getString("InternalKochavaURL", null);
			internalImpressionURL = adParams.getString("InternalImpURL", null);
			backupInternalURL = adParams.getString("BackupInternalURL", null);
			// started is set before building, so if building throws, the catch below logs it and
			// later parameter changes do not build again.
			if (!started && adParams.getSectionArray("Sources") != null) {
				started = true;
				buildSources(adParams.getSectionArray("Sources"));
				// Tiers are built before the adapters start, because startAdapters skips every
				// adapter that no tier has added itself to.
				buildTiers(adParams.getSectionArray("Tiers"));
				startAdapters();
				startInterstitialRequests();
			}
		} catch (Throwable t) {
			logCriticalError("exception applying ad parameters", t);
		}
	}

	/**
	 * The class comes from the "net" value: "com.cyreno.advertising.MW" + net + "Adapter", built
	 * through its no-argument constructor. An entry is skipped when it has no name or net, when
	 * its net is listed in Disable, when it is FAN without enableFAN, when init marks it unusable,
	 * or when creation throws.
	 */
	private void buildSources(JSONArray list)
	{
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.optJSONObject(i);
			String name = obj == null ? null : obj.optString("name", null);
			String net = obj == null ? null : obj.optString("net", null);
			if (name == null || net == null) {
				logConfigError("source without name or net: " + obj);
				continue;
			}
			if (isNetDisabled(net) || (!enableFAN && net.equals("FAN"))) {
				log("source disabled: " + name);
				continue;
			}
			try {
				MWAdNetAdapter adapter = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MW" + net + "Adapter")
						.getDeclaredConstructor().newInstance();
				adapter.init(this, obj);
				if (adapter.unusable)
					continue;
				sourcesByName.put(name, adapter);
				if (adapter instanceof MWAmazonBidderAdapter && amazonBidderAdapter == null)
					amazonBidderAdapter = (MWAmazonBidderAdapter) adapter;
			} catch (Throwable t) {
				logCriticalError("cannot create source " + name + " net " + net, t);
			}
		}
	}

	/**
	 * A tier flagged bidder is rebuilt as an MWAdNetBidderTier around the first object.
	 * cleanupAdapters runs on the object being dropped and on unusable tiers. A failing entry is
	 * logged and skipped.
	 */
	private void buildTiers(JSONArray list)
	{
		ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();
		for (int i = 0; list != null && i < list.length(); i++) {
			try {
				MWAdNetTier tier = new MWAdNetTier(this, list.getJSONObject(i));
				if (!tier.unusable && tier.bidder) {
					MWAdNetBidderTier.cleanupAdapters(tier);
					tier = new MWAdNetBidderTier(tier);
				}
				if (tier.unusable) {
					MWAdNetBidderTier.cleanupAdapters(tier);
					continue;
				}
				tiers.add(tier);
			} catch (Throwable t) {
				logCriticalError("cannot create tier " + i, t);
			}
		}
		// List.sort is stable, so tiers with equal priority keep their order in the parameters;
		// lower numbers come first.
		tiers.sort((a, b) -> Integer.compare(a.priority, b.priority));
		// The first matching flag decides the list: rewarded, then native, then banner, then
		// offerwall; a tier with none of these is an interstitial tier.
		for (MWAdNetTier tier : tiers) {
			if (tier.rewarded)
				rewardedTiers.add(tier);
			else if (tier.nativeAds)
				nativeTiers.add(tier);
			else if (tier.banners) {
				if (bannerTier == null)
					bannerTier = tier;
			} else if (tier.offerwall) {
				if (offerwallTier == null)
					offerwallTier = tier;
			} else
				interstitialTiers.add(tier);
		}
	}

	/**
	 * The first loop sets haveISM before any network starts, so the adapters started in the second
	 * loop can read it. Only adapters used by a tier, plus the bidder adapter, are started.
	 * startNet's result becomes enabled; false or an exception calls disableAdapter, which removes
	 * the adapter from its tiers.
	 */
	private void startAdapters()
	{
		for (MWAdNetAdapter adapter : sourcesByName.values())
			if (adapter.tiers.size() > 0 && adapter.netName.equals("ISM"))
				haveISM = true;
		for (MWAdNetAdapter adapter : sourcesByName.values()) {
			if (adapter.tiers.size() == 0 && adapter != amazonBidderAdapter)
				continue;
			try {
				adapter.enabled = adapter.startNet();
			} catch (Throwable t) {
				logCriticalError("cannot start source " + adapter.sourceName, t);
				adapter.enabled = false;
			}
			if (!adapter.enabled)
				adapter.disableAdapter();
		}
	}

	/** Starts the waterfall at the first interstitial tier that can request. */
	private void startInterstitialRequests()
	{
		// Only the first tier in priority order that agrees to request starts; the rest wait for
		// tierFinished.
		for (MWAdNetTier tier : interstitialTiers)
			if (tier.startRequests())
				return;
	}

	/** A tier ran out of sources: the next tier in priority takes over. */
	void tierFinished(MWAdNetTier tier)
	{
		// Continues after the finished tier: with tiers A, B and C, B finishing tries C. A tier
		// not in the list gives index -1, so the search starts from the first tier.
		int i = interstitialTiers.indexOf(tier);
		while (++i < interstitialTiers.size())
			if (interstitialTiers.get(i).startRequests())
				return;
		log("all interstitial tiers finished");
	}

	public AdParams2 getAdParams() { return adParams; }
	public HashMap<String, MWAdNetAdapter> getSourcesByName() { return sourcesByName; }
	public Activity getActivity() { return activity; }
	public Handler getHandler() { return handler; }
	public boolean getNewDay() { return newDay; }

	/* ---------- interstitials ---------- */

	public long getMinAdTime() { return minAdTime; }

	public boolean isTimeForAd()
	{
		// A zero lastAdTime means no ad yet. With minAdTime 60000, an ad at uptime 100000 and now
		// 150000, the check gives false.
		return lastAdTime == 0 || SystemClock.uptimeMillis() - lastAdTime >= minAdTime;
	}

	/** The ready interstitial tier with the highest price; on equal prices the higher priority. */
	private MWAdNetTier findReadyTier()
	{
		MWAdNetTier best = null;
		for (MWAdNetTier tier : interstitialTiers) {
			// A bidder tier counts as ready once it holds a price, even before its ad reports
			// ready.
			boolean ready = tier instanceof MWAdNetBidderTier ? tier.getAdPrice() > 0 || tier.isAdReadyToDisplay() : tier.isAdReadyToDisplay();
			// The strict > keeps the earlier tier on equal prices; the list is in priority order.
			if (ready && (best == null || tier.getAdPrice() > best.getAdPrice()))
				best = tier;
		}
		return best;
	}

	public boolean isInterstitialReady()
	{
		return findReadyTier() != null;
	}

	public boolean displayAd(boolean checkTime)
	{
		// checkTime false skips the minAdTime check, but a full-screen ad already showing still
		// blocks the call.
		if (adDisplaying || (checkTime && !isTimeForAd()))
			return false;
		MWAdNetTier tier = findReadyTier();
		if (tier != null && tier.display()) {
			lastDisplayAdNetworkName = tier.lastSourceDisplayed.netName;
			return true;
		}
		// no network has an ad: the waterfall starts again unless it is still asking, and the
		// game's own video shows, when the parameters name one
		boolean asking = false;
		// The waterfall is restarted only when no interstitial tier is still mid-request, so a
		// running request is not interrupted.
		for (MWAdNetTier t : interstitialTiers)
			asking |= t.requestInProgress;
		if (!asking)
			startInterstitialRequests();
		// The result is the internal ad's, which is false when the parameters give no
		// InternalCreative.
		return displayInternalAd(false);
	}

	public boolean displayAdTime(int secondsSinceLastAd)
	{
		// The game supplies its own elapsed seconds; with minAdTime 60000, 45 gives 45000 < 60000
		// and false. The long multiply avoids int overflow, and displayAd(false) then skips the
		// time check.
		if (secondsSinceLastAd * 1000L < minAdTime)
			return false;
		return displayAd(false);
	}

	public boolean isAdDisplaying() { return adDisplaying || internalAdShowing; }

	public String getLastDisplayAdNetworkName() { return lastDisplayAdNetworkName; }

	public boolean onBackPressed()
	{
		// Back presses are offered to adapters only while a full-screen network ad shows. The
		// first enabled adapter that handles one consumes it, in HashMap order.
		if (!adDisplaying)
			return false;
		for (MWAdNetAdapter adapter : sourcesByName.values())
			if (adapter.enabled && adapter.onBackPressed())
				return true;
		return false;
	}

	/* ---------- rewarded ---------- */

	private MWAdNetTier getRewardedTier(String tierName)
	{
		// Exact name match; the first rewarded tier with that name wins, and null means none
		// matched.
		for (MWAdNetTier tier : rewardedTiers)
			if (tier.name.equals(tierName))
				return tier;
		return null;
	}

	public void activateReward()
	{
		// Each rewarded tier schedules its next request through its own delay.
		for (MWAdNetTier tier : rewardedTiers)
			tier.startRewardTierRequestDelay();
	}

	public void activateReward(String tierName)
	{
		MWAdNetTier tier = getRewardedTier(tierName);
		if (tier != null)
			tier.startRewardTierRequestDelay();
	}

	public boolean isRewardedAdAvailable()
	{
		for (MWAdNetTier tier : rewardedTiers)
			if (tier.isRewardedAdAvailable())
				return true;
		return false;
	}

	public boolean isRewardedAdAvailable(String tierName)
	{
		MWAdNetTier tier = getRewardedTier(tierName);
		return tier != null && tier.isRewardedAdAvailable();
	}

	public boolean displayRewardedAd()
	{
		// Tiers are tried in priority order; the first that shows an ad ends the search.
		for (MWAdNetTier tier : rewardedTiers)
			if (displayRewardedAd(tier))
				return true;
		return false;
	}

	public boolean displayRewardedAd(String tierName)
	{
		MWAdNetTier tier = getRewardedTier(tierName);
		return tier != null && displayRewardedAd(tier);
	}

	private boolean displayRewardedAd(MWAdNetTier tier)
	{
		if (adDisplaying || !tier.displayRewardedAd())
			return false;
		// Records which source showed the ad and clears the clicked flag, so a later adClicked
		// from a rewarded adapter marks this ad.
		lastRewardedAdNetworkName = tier.lastSourceDisplayed.netName;
		lastRewardedAdSourceName = tier.lastSourceDisplayed.sourceName;
		lastRewardedAdClicked = false;
		return true;
	}

	public List<String> getRewardedTierNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		// A new list in priority order on each call.
		for (MWAdNetTier tier : rewardedTiers)
			names.add(tier.name);
		return names;
	}

	public String getLastRewardedAdNetworkName() { return lastRewardedAdNetworkName; }
	public String getLastRewardedAdSourceName() { return lastRewardedAdSourceName; }
	public boolean getLastRewardedAdClicked() { return lastRewardedAdClicked; }

	/* ---------- banners, natives, offerwall ---------- */

	public View getBanner(Activity act)
	{
		return bannerTier == null ? null : bannerTier.getBanner(act);
	}

	public void clearBanner()
	{
		if (bannerTier != null)
			bannerTier.clearBanner();
	}

	/** In seconds; 99999 turns the automatic refresh off. */
	public void setBannerRefreshTime(int bannerRefreshTime)
	{
		// Stored in milliseconds: 45 becomes 45000 and 99999 becomes 99999000.
		this.bannerRefreshTime = bannerRefreshTime * 1000;
	}

	public void storeLastBannerAdNet(String netName)
	{
		addLastAdNet(netName);
	}

	public boolean getNative(Activity act, ACNativeAdRequest nativeAdRequest)
	{
		// The first native tier that accepts the request returns true; the outcome arrives later
		// through the request's callbacks.
		for (MWAdNetTier tier : nativeTiers)
			if (tier.getNative(act, nativeAdRequest))
				return true;
		return false;
	}

	public boolean isOfferwallAvailable()
	{
		return offerwallTier != null && offerwallTier.isAdReadyToDisplay();
	}

	public boolean displayOfferwall()
	{
		return offerwallTier != null && !adDisplaying && offerwallTier.display();
	}

	public void offerwallCredits(int credits, int totalCredits)
	{
		log("offerwall credits " + credits + " total " + totalCredits);
		// Credits reach the game only in a Unity game whose facade exists; otherwise they are only
		// logged.
		if (unity && UnityAdControl.instance != null)
			UnityAdControl.instance.onOfferwallCredits(credits, totalCredits);
	}

	/* ---------- internal ads ---------- */

	private boolean displayInternalAd(boolean rewarded)
	{
		// At most one internal ad at a time, and only when the parameters name a creative.
		if (internalCreative == null || internalAdShowing)
			return false;
		Intent intent = new Intent(activity, MWInternalVideoActivity.class);
		intent.putExtra("creative", internalCreative);
		// The click URL falls back to BackupInternalURL when InternalURL is absent.
		intent.putExtra("clickurl", currentInternalURL != null ? currentInternalURL : backupInternalURL);
		intent.putExtra("kochavaurl", currentInternalKochavaURL);
		intent.putExtra("impurl", internalImpressionURL);
		// The flags are set before the activity starts, so the static dismiss callback finds
		// internalAdShowing true and knows whether to reward.
		internalAdShowing = true;
		internalRewarded = rewarded;
		activity.startActivity(intent);
		// Counts as a displayed ad for the minAdTime spacing and the last-network list, like a
		// network ad.
		lastAdTime = SystemClock.uptimeMillis();
		adWasDisplayed = true;
		lastDisplayAdNetworkName = "Internal";
		addLastAdNet("Internal");
		return true;
	}

	public boolean displayInternalRewardedAd()
	{
		return displayInternalAd(true);
	}

	/** The game's own internal ad has ended. */
	public void internalAdDismiss()
	{
		internalAdShowing = false;
		// The minAdTime spacing counts from the end of the internal ad, and the waterfall starts
		// again.
		lastAdTime = SystemClock.uptimeMillis();
		startInterstitialRequests();
	}

	/**
	 * Static so the video activity can report without holding the controller; a click is recorded
	 * only for a rewarded internal ad.
	 */
	public static void internalAdClicked()
	{
		if (instance == null)
			return;
		instance.log("internal ad clicked");
		if (instance.internalRewarded)
			instance.lastRewardedAdClicked = true;
	}

	public static void internalVideoDismissed()
	{
		// The internalAdShowing check makes a second dismiss report do nothing.
		if (instance == null || !instance.internalAdShowing)
			return;
		instance.internalAdShowing = false;
		// A rewarded internal ad sends onRewarded before onAdDismissed.
		if (instance.internalRewarded)
			instance.notifyGame(true);
		instance.notifyGame(false);
		instance.internalAdDismiss();
	}

	/* ---------- what the adapters report ---------- */

	void adDisplayed(MWAdNetAdapter adapter)
	{
		// Banners and natives leave adDisplaying false and neither move lastAdTime nor join the
		// last-network list.
		adDisplaying = !adapter.banners && !adapter.nativeAds;
		if (adDisplaying) {
			lastAdTime = SystemClock.uptimeMillis();
			adWasDisplayed = true;
			addLastAdNet(adapter.netName);
		}
		// the offerwall tier reports its own impression
		if (!adapter.offerwall)
			addSWImpressionEvent(adapter.getEventType(), adapter);
	}

	void adDismissed(MWAdNetAdapter adapter)
	{
		// Clears the gate and noStartStop and restarts the spacing before the event and the game
		// notice.
		adDisplaying = false;
		noStartStop = false;
		lastAdTime = SystemClock.uptimeMillis();
		adDisplayEvent(adapter);
		notifyGame(false);
		// A rewarded source's tiers schedule a new request, an interstitial restarts the
		// waterfall, and an offerwall starts neither.
		if (adapter.rewarded) {
			for (MWAdNetTier tier : adapter.tiers)
				tier.startRewardTierRequestDelay();
		} else if (!adapter.offerwall)
			startInterstitialRequests();
	}

	void adRewarded(MWAdNetAdapter adapter)
	{
		log("reward from " + adapter.sourceName);
		notifyGame(true);
	}

	void adClicked(MWAdNetAdapter adapter)
	{
		// Only rewarded ads set lastRewardedAdClicked; every click is logged.
		if (adapter.rewarded)
			lastRewardedAdClicked = true;
		addSWClickEvent(adapter.getEventType(), adapter);
	}

	private void notifyGame(boolean reward)
	{
		// Only a Unity game with a live facade hears about rewards and dismissals.
		if (unity && UnityAdControl.instance != null) {
			if (reward)
				UnityAdControl.instance.onRewarded();
			else
				UnityAdControl.instance.onAdDismissed();
		}
	}

	/** A shown ad has gone: its impression with the time it was shown and its price. */
	public void adDisplayEvent(MWAdNetAdapter adapter)
	{
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("source", adapter.sourceName);
		event.put("net", adapter.netName);
		event.put("type", adapter.getEventType());
		event.put("placement", adapter.banners ? placementBanner : placement);
		// Milliseconds from display to dismissal, as stamped by the adapter.
		event.put("shown", adapter.dismissTime - adapter.displayTime);
		event.put("clicked", adapter.clicked);
		adapter.addInfoToEvent(event);
		log("display " + event);
		// Revenue uses only the price the network reported, so a source that reports none adds
		// nothing, even with a floor.
		if (!adapter.banners)
			handleRevenueTracking(adapter.getAdType(), adapter.getRealPrice());
	}

	/** The price is per thousand impressions, so one impression earns a thousandth of it. */
	public void handleRevenueTracking(AdTypes adType, double price)
	{
		// Price per thousand: a reported 2.5 adds 0.0025 to that type's revenue.
		if (price > 0)
			revenue[adType.ordinal()] += price / 1000.0;
	}

	void incNextSlot(AdTypes adType)
	{
		++nextSlot[adType.ordinal()];
		// Banners count toward their own slot but not toward adsShown.
		if (adType != AdTypes.BANNER)
			++adsShown;
	}

	int getNextSlot(AdTypes adType) { return nextSlot[adType.ordinal()] + 1; }
	public int getAdsShown() { return adsShown; }

	public int getTotalAdsDisplayed(AdTypes adType)
	{
		// A null type sums the counts of every type.
		if (adType != null)
			return nextSlot[adType.ordinal()];
		int total = 0;
		for (int n : nextSlot)
			total += n;
		return total;
	}

	public double getTotalAdsRevenue(AdTypes adType)
	{
		if (adType != null)
			return revenue[adType.ordinal()];
		double total = 0;
		for (double r : revenue)
			total += r;
		return total;
	}

	private void addLastAdNet(String netName)
	{
		// After six ads, only the five newest networks remain.
		lastAdNets.addFirst(netName);
		if (lastAdNets.size() > 5)
			lastAdNets.removeLast();
	}

	/** The networks of the last ads shown, the newest first. */
	public String getLastAdNets() { return String.join(",", lastAdNets); }

	/** Each tier with a loaded ad, as tier=source. */
	public String getCachedAdInfo()
	{
		// Interstitial tiers come first, then rewarded. A tier's current adapter is preferred,
		// otherwise its first ready backfill, and tiers with nothing ready are left out. For
		// example: "T1=srcA,R1=srcB".
		ArrayList<String> info = new ArrayList<String>();
		ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>(interstitialTiers);
		tiers.addAll(rewardedTiers);
		for (MWAdNetTier tier : tiers) {
			if (tier.currentAdapter != null && tier.currentAdapter.isAdReady())
				info.add(tier.name + "=" + tier.currentAdapter.sourceName);
			else if (tier.backfill != null)
				for (MWAdNetAdapter adapter : tier.backfill)
					if (adapter.isAdReady()) {
						info.add(tier.name + "=" + adapter.sourceName);
						break;
					}
		}
		return String.join(",", info);
	}

	public String getSDKVersionFromSource(String netName)
	{
		// The first adapter of that network in HashMap order; null when no source uses it.
		for (MWAdNetAdapter adapter : sourcesByName.values())
			if (adapter.netName.equals(netName))
				return adapter.getSDKVersion();
		return null;
	}

	public void addSWRequestEvent(boolean error, String type, MWAdNetAdapter adapter)
	{
		// The detail reads like "NO_FILL 1200ms error", built from the adapter's requestMsg and
		// responseTime.
		swEvent("request", type, adapter, adapter.requestMsg + " " + adapter.responseTime + "ms" + (error ? " error" : ""));
	}

	public void addSWImpressionEvent(String type, MWAdNetAdapter adapter) { swEvent("impression", type, adapter, null); }
	public void addSWClickEvent(String type, MWAdNetAdapter adapter) { swEvent("click", type, adapter, null); }
	public void addSWDisplayErrorEvent(String type, MWAdNetAdapter adapter, String error) { swEvent("displayerror", type, adapter, error); }

	private void swEvent(String name, String type, MWAdNetAdapter adapter, String detail)
	{
		HashMap<String, Object> event = new HashMap<String, Object>();
		// Adapters may add fields; the event is only logged, with the fields appended when any
		// were added.
		adapter.addInfoToSWEvent(event);
		log(name + " " + type + " " + adapter.sourceName + (detail == null ? "" : " " + detail) + (event.isEmpty() ? "" : " " + event));
	}

	/* ---------- consent and privacy ---------- */

	public void revokeConsent()
	{
		consentObtained = false;
		// Stored so the constructor reads false at the next start.
		getPreferences().edit().putBoolean("consent", false).apply();
		for (MWAdNetAdapter adapter : sourcesByName.values())
			adapter.revokeConsent();
	}

	public void optOutCCPASaleOfData()
	{
		// The opt-out string is kept and stored even when coppa is set.
		setCCPA("1YYN");
		// the adapters' revokeConsent opts out of the sale of data where GDPR does not apply
		if (!subjectToGDPR)
			for (MWAdNetAdapter adapter : sourcesByName.values())
				adapter.revokeConsent();
	}

	public void optInCCPASaleOfData()
	{
		// Under COPPA the opt-in is ignored, so the string the constructor forced stays.
		if (!coppa)
			setCCPA("1YNN");
	}

	private void setCCPA(String privacy)
	{
		ccpaPrivacyString = privacy;
		getPreferences().edit().putString("ccpa", privacy).apply();
	}

	public String getCCPAPrivacyString() { return ccpaPrivacyString; }

	/** The game lets ads know gender and age range, which the parameters give. */
	public void allowDemographicAds()
	{
		if (coppa)
			return;
		// Read from the current parameters when called; nothing is read under COPPA.
		mwGender = adParams.getString("Gender", null);
		mwAgeRange = adParams.getString("AgeRange", null);
	}

	/* ---------- network bidding ---------- */

	public void requestAmazonBid()
	{
		// Does nothing when no bidder source was built.
		if (amazonBidderAdapter != null)
			amazonBidderAdapter.requestAmazonBid();
	}

	public String getAmazonKeywords(double floor)
	{
		return amazonBidderAdapter == null ? null : amazonBidderAdapter.getAmazonKeywords(floor);
	}

	/** A full-screen ad of netName is about to play its sound. */
	public void silenceForDSP(String netName, String placement)
	{
		log("silence for " + netName);
	}

	/* ---------- device and app state ---------- */

	public void updateSounds()
	{
		try {
			// Uses audio when set; any failure leaves sounds true.
			AudioManager am = audio != null ? audio : (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			sounds = am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
		} catch (Throwable t) {
			sounds = true;
		}
	}

	public boolean isTablet()
	{
		// A smallest width of 600dp or more counts as a tablet.
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isNetAvail()
	{
		return idController.isNetAvail();
	}

	/** The "Disable" parameter lists networks that are not to be used. */
	public boolean isNetDisabled(String netName)
	{
		// Case-insensitive, so a Disable entry in any case matches.
		for (String name : adParams.getArray("Disable"))
			if (name.equalsIgnoreCase(netName))
				return true;
		return false;
	}

	/** An ad's own activity is about to cover the game: its stop and start are no app stop and start. */
	public void setNoStartStop()
	{
		noStartStop = true;
	}

	/** The install's id, made once and kept. */
	public static String getISAQID(Activity act)
	{
		// Cached in the static field. The first call on an install creates a random UUID and
		// stores it in MWAds2, and later calls return the same value.
		if (isaqID == null) {
			SharedPreferences sp = act.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			isaqID = sp.getString("isaqid", null);
			if (isaqID == null) {
				isaqID = UUID.randomUUID().toString();
				sp.edit().putString("isaqid", isaqID).apply();
			}
		}
		return isaqID;
	}

	private boolean checkNewDay()
	{
		// The local date as year, month and day digits; the first call on a new date stores it and
		// returns true.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		SharedPreferences sp = getPreferences();
		if (today.equals(sp.getString("day", null)))
			return false;
		sp.edit().putString("day", today).apply();
		return true;
	}

	private SharedPreferences getPreferences()
	{
		return activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
	}

	private static boolean hasClass(String name)
	{
		try {
			// Finds optional libraries on the classpath without linking to them.
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public void errorAlert(final String message)
	{
		// Built on the UI thread, since callers may be on other threads.
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("Ads").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show());
	}

	/* ---------- the game's activity lifecycle ---------- */

	private ArrayList<MWAdNetTier> allTiers()
	{
		// The offerwall tier is not in this list, so it gets no lifecycle calls from here.
		ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>(interstitialTiers);
		tiers.addAll(rewardedTiers);
		tiers.addAll(nativeTiers);
		if (bannerTier != null)
			tiers.add(bannerTier);
		return tiers;
	}

	public void onActivityStarted(Activity act)
	{
		// Only the game's own activity counts, and not while an ad activity set noStartStop.
		if (act != activity || noStartStop)
			return;
		for (MWAdNetTier tier : allTiers())
			tier.onStart();
		for (MWAdNetAdapter adapter : sourcesByName.values())
			adapter.onStart();
	}

	public void onActivityStopped(Activity act)
	{
		if (act != activity || noStartStop)
			return;
		for (MWAdNetTier tier : allTiers())
			tier.onStop();
		for (MWAdNetAdapter adapter : sourcesByName.values())
			adapter.onStop();
	}

	public void onActivityResumed(Activity act)
	{
		if (act != activity)
			return;
		for (MWAdNetTier tier : allTiers())
			tier.onResume();
		for (MWAdNetAdapter adapter : sourcesByName.values())
			adapter.onResume();
		// Wakes one thread waiting on adParams's monitor, except while an ad activity covers the
		// game.
		if (!noStartStop) {
			synchronized (adParams) {
				adParams.notify();
			}
		}
	}

	public void onActivityPaused(Activity act)
	{
		if (act != activity)
			return;
		for (MWAdNetTier tier : allTiers())
			tier.onPause();
		for (MWAdNetAdapter adapter : sourcesByName.values())
			adapter.onPause();
	}

	public void onActivityCreated(Activity act, Bundle savedInstanceState) {}
	public void onActivitySaveInstanceState(Activity act, Bundle outState) {}
	public void onActivityDestroyed(Activity act) {}

	/* ---------- logging ---------- */

	public void log(String str)
	{
		// Debug lines appear only when logging is on; the error methods below always log.
		if (logging)
			Log.d("MWAdNetController", str);
	}

	public void logError(String str)
	{
		Log.e("MWAdNetController", str);
	}

	public void logConfigError(String str)
	{
		Log.e("MWAdNetController", "config: " + str);
	}

	public void logCriticalError(String str, Throwable t)
	{
		Log.e("MWAdNetController", str, t);
	}
}
