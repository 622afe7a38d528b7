/*
 * Turns one tier object from the ad configuration into a runtime tier, decides whether it can be
 * used on this device, country and tracking setting, and builds two lists from the controller's
 * adapters: weighted sources and an ordered backfill. For interstitial, rewarded and offerwall
 * tiers, startRequests picks a source by weight and then walks the backfill as adapters report
 * errors, successes or expiry. display and displayRewardedAd show the cached ad and count displays
 * against session and daily caps, and the daily count is kept in SharedPreferences. Banner tiers
 * run a request, timeout and refresh chain through the controller's handler, and native tiers fall
 * through the backfill on failure. Most of the shared state lives in currentAdapter,
 * backfillPosition, nextBannerSource and currentBannerSource, which these callbacks update in
 * turn.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is built from one tier JSON object. A rejected configuration sets unusable instead
 * of throwing, and processParams returns early, so fields set after that point keep their
 * defaults.
 */
public class MWAdNetTier {
    /* Members */
    protected String name;
    /**
     * A configured "level" above this value makes the tier unusable.
     */
    private static final int MAXLEVEL = 10;
    /**
     * A nonzero configured "minlevel" below this value makes the tier unusable, so 5 is rejected
     * while 0 and 8 are accepted.
     */
    private static final int MINLEVEL = 7;
    /**
     * Set while parsing by the level, type, geo, device and ad-tracking checks, and read from
     * outside the class.
     */
    public boolean unusable;
    /**
     * Holds the result of the last startRequests run through startRewardTierRequest.
     */
    public boolean activated;
    /**
     * True while an adapter chosen by this tier is loading. requestSuccess, requestError and
     * failed preRequest calls clear it.
     */
    protected boolean requestInProgress;
    protected boolean rewarded;
    protected boolean banners;
    protected boolean nativeAds;
    protected boolean offerwall;
    /**
     * Type flags for the tier. processParams allows at most one of rewarded, banners, nativeAds,
     * bidder and offerwall, and isNormalTier is true when none is set.
     */
    protected boolean bidder;
    protected boolean inGeo;
    protected boolean inDevice;
    protected int index;
    protected int priority;
    /**
     * Kept in milliseconds, since processParams multiplies the configured seconds by 1000.
     */
    protected int minAdTime;
    /**
     * A value of 0 turns the cap off. The session cap compares against displays alone, while the
     * daily cap compares against displays plus savedDailyDisplays.
     */
    protected int sessionCap;
    protected int dailyCap;
    /**
     * Count loaded from SharedPreferences when the tier is built. It stays fixed for the session,
     * while displays counts new impressions.
     */
    protected int savedDailyDisplays;
    protected int displays;
    protected long lastAdTime;
    /**
     * Each entry carries its weight and a cumulative weightLimit. totalWeight equals the last
     * weightLimit, and findSourceByWeight relies on that.
     */
    protected ArrayList<MWTierSource> sources;
    /**
     * Ordered fallback adapters, tried from index 0 upward by requestNextBackfill and getNative,
     * and in rotation for banners.
     */
    protected ArrayList<MWAdNetAdapter> backfill;
    protected int totalWeight;
    /**
     * Set when the running request came from the backfill rather than the weighted pick.
     * startRequests resets it.
     */
    protected boolean selectedByBackfill;
    /**
     * True only during startRequests, so an error reported inside that call does not start a
     * backfill walk of its own.
     */
    protected boolean noBackfillOnError;
    /**
     * True while requestNextBackfill loops, so requestError and adExpired return early instead of
     * nesting another walk.
     */
    protected boolean iteratingBackfill;
    /**
     * Code of the last selection: "W" after a weighted pick, "B" after a backfill pick, otherwise
     * "U".
     */
    protected String select;
    protected JSONObject config; // holds JSON of tier
    protected MWAdNetController controller; // parent controller
    protected Random rand;
    protected MWAdNetAdapter currentAdapter;
    protected MWAdNetAdapter weightAdapter; // adapter picked by weight, skipped in backfill
    protected MWAdNetAdapter lastSourceDisplayed;
    /**
     * Tier price from "thresholdprice", replaced by a matching "thresholdprices" country entry.
     * getAdPrice falls back to it.
     */
    private double thresholdPrice;
    /**
     * Index in backfill of the adapter most recently requested. -1 means the walk starts at index
     * 0.
     */
    protected int backfillPosition;
    /**
     * currentBannerSource is the banner shown in appBannerView, and nextBannerSource is the one
     * still loading. bannerLoaded promotes the second into the first.
     */
    protected MWAdNetAdapter currentBannerSource;
    protected MWAdNetAdapter nextBannerSource;
    private boolean bannersActive;
    private boolean stopped;
    protected FrameLayout appBannerView;
    /**
     * bannerActualRefresh is the measured time between two loads. bannerLowestRefresh is the floor
     * for the next refresh delay: it starts at 5000 and can rise to 10000.
     */
    private long bannerActualRefresh;
    private long bannerLowestRefresh;
    private long bannerRefreshStartTime;
    private long bannerRequestStartTime;
    /**
     * Load results (success or failure) since the last requestNewBanner. bannerLoaded uses it to
     * shorten the next refresh delay.
     */
    private int bannerRequests;
    private boolean waitingForBannerRequest;
    /**
     * Rotating position in backfill for banner requests. It wraps to 0 when it passes the end and
     * is reset to 0 after each successful load.
     */
    private int bannerBackfillIdx;
    private Activity bannerActivity;
    /**
     * Position in backfill of the native source being tried. It is -1 while the weighted source is
     * in use, so nativeFail starts at index 0.
     */
    private int nativeBackfillIndex;
    /**
     * The one adapter taken from "bannerbidsource". It precaches banners and can replace a
     * backfill source in requestBannerFromBackfill.
     */
    private MWAdNetAdapter bannerBidAdapter;
    /**
     * Posted with a delay by startRewardTierRequestDelay. It first removes every pending post of
     * itself, so repeated posts lead to a single request run.
     */
    private Runnable StartRewardedTierTask = new Runnable() {
        public void run() {
            try {
                controller.handler.removeCallbacks(StartRewardedTierTask);
            } catch (Throwable e) {
            }
            startRewardTierRequest();
        }
    };
    /**
     * Armed by setBannerTimeout for controller.deadmanTime. If the loading source has not answered
     * by then, it is reported as a timeout, disabled, and the next backfill source is requested.
     */
    private Runnable BannerTimeoutTask = new Runnable() {
        public void run() {
            try {
                log("Banner timeout");
                clearBannerTimeout();
                if (nextBannerSource != null) {
                    nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
                    nextBannerSource.requestMsg = "TIMEOUT";
                    controller.addSWRequestEvent(true, "banner", nextBannerSource);
                    nextBannerSource.disableAdapter();
                    nextBannerSource = null;
                    requestBannerFromBackfill();
                }
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Posted by bannerLoaded and onStart to fetch the next banner when the refresh delay ends.
     * Pending duplicates are removed before the request.
     */
    private Runnable BannerRefreshTask = new Runnable() {
        public void run() {
            try {
                controller.handler.removeCallbacks(BannerRefreshTask);
            } catch (Throwable e) {
            }
            try {
                requestNewBanner();
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Posted 50 ms after a banner failure so the next backfill source is requested from the
     * handler, not inside the failing adapter's callback.
     */
    private Runnable BannerRefreshBackfillTask = new Runnable() {
        public void run() {
            try {
                controller.handler.removeCallbacks(BannerRefreshBackfillTask);
            } catch (Throwable e) {
            }
            try {
                requestBannerFromBackfill();
            } catch (Throwable e) {
            }
        }
    };

    // a normal tier is not rewarded, banner, bidder, native or offerwall
    protected boolean isNormalTier() {
        return (!rewarded && !banners && !bidder && !nativeAds && !offerwall);
    }

    protected double getThresholdPrice(){
        return thresholdPrice;
    }

    protected void log(String str) {
        if (MWAdNetController.logging) {
            Log.d("MWAdNetTier", name + ": " + str);
        }
    }

    /**
     * Throws RuntimeException only when "name" is missing. Every other bad value is logged through
     * processParams and makes the tier unusable.
     */
    public MWAdNetTier(MWAdNetController c, JSONObject obj) {
        controller = c;
        select = "U";
        config = obj;
        rand = new Random();
        try {
            name = obj.getString("name");
        } catch (Throwable e) {
            throw new RuntimeException("Exception getting Tier name");
        }
        if (name == null) {
            throw new RuntimeException("Missing Tier name");
        }
        // -1 makes the first requestNextBackfill start at index 0. 5000 ms is the starting floor
        // for banner refresh delays.
        backfillPosition = -1;
        bannerLowestRefresh = 5000;
        processParams(obj);
        // Only tiers with a daily cap touch SharedPreferences. The key is the tier name plus
        // "TDailyDisplays", so tiers with the same name share one stored count.
        if (dailyCap > 0) {
            try {
                SharedPreferences sp = controller.getActivity().getSharedPreferences(
                        "MWAds2", android.content.Context.MODE_PRIVATE);
                // On a new day, as reported by the controller, the stored count is reset to 0
                // before the session starts counting.
                if (controller.getNewDay()) {
                    savedDailyDisplays = 0;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(name + "TDailyDisplays", 0);
                    editor.commit();
                } else {
                    savedDailyDisplays = sp.getInt(name + "TDailyDisplays", 0);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns dflt when the key is missing or not an int. A negative value is logged but still
     * returned, so a configured priority of -1 is treated like a missing one.
     */
    protected int getPositiveIntParam(JSONObject obj, String name, int dflt) {
        try {
            int value = obj.getInt(name);
            if (value < 0) {
                controller.logConfigError("negative value for " + name + " Tier:" + this.name);
            }
            return value;
        } catch (Throwable e) {
            return dflt;
        }
    }

    /**
     * The order matters. The type flags must be set before "sources" and "backfill" are read,
     * because those steps filter adapters by type and copy the flags onto them. The geo and device
     * checks only set unusable and do not stop parsing.
     */
    protected final void processParams(JSONObject obj) {
        if (getPositiveIntParam(obj, "level", 0) > MAXLEVEL) {
            log("level > max level supported, Tier not used");
            unusable = true;
            return;
        }
        // A minlevel of 0 or an absent one skips this check. Otherwise the value must be at least
        // MINLEVEL.
        if (getPositiveIntParam(obj, "minlevel", 0) > 0) {
            if (getPositiveIntParam(obj, "minlevel", 0) < MINLEVEL) {
                log("minlevel < min level supported, Tier not used");
                unusable = true;
                return;
            }
        }
        if (getPositiveIntParam(obj, "special", 0) > 0) {
            log("Tier does not support special value");
            unusable = true;
            return;
        }
        JSONArray list;
        // -1 marks a missing priority, and the tier is rejected.
        priority = getPositiveIntParam(obj, "priority", -1);
        if (priority == -1) {
            controller.logConfigError("Missing priority Tier: " + name);
            unusable = true;
            return;
        }
        sessionCap = getPositiveIntParam(obj, "sessioncap", 0);
        dailyCap = getPositiveIntParam(obj, "dailycap", 0);
        minAdTime = getPositiveIntParam(obj, "minadtime", 0);
        // Seconds to milliseconds, so 30 becomes 30000.
        minAdTime *= 1000;
        int typeCount = 0;
        // "rewarded" must be exactly 0 or 1. For the other type keys, any value other than 1 is
        // ignored.
        int val = getPositiveIntParam(obj, "rewarded", 0);
        if (val == 1) {
            rewarded = true;
            ++typeCount;
        } else if (val != 0) { // only 0 or 1 allowed
            controller.logConfigError("Invalid rewarded param Tier: " + name);
            unusable = true;
            return;
        }
        if (getPositiveIntParam(obj, "banner", 0) == 1) {
            banners = true;
            ++typeCount;
        }
        if (getPositiveIntParam(obj, "native", 0) == 1) {
            nativeAds = true;
            ++typeCount;
        }
        if (getPositiveIntParam(obj, "bidder", 0) == 1) {
            bidder = true;
            ++typeCount;
        }
        if (getPositiveIntParam(obj, "offerwall", 0) == 1) {
            offerwall = true;
            ++typeCount;
        }
        // For example, rewarded=1 with banner=1 gives a typeCount of 2, and the tier is rejected.
        if (typeCount > 1) {
            unusable = true;
            controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder, offerwall Tier: " + name);
            return;
        }
        // The base price defaults to 0. A string that cannot be parsed as a double is logged and
        // leaves it at 0.
        thresholdPrice = 0;
        String strPrice = "";
        //user value
        try {
            strPrice = obj.getString("thresholdprice");
            if (strPrice != null) {
                thresholdPrice = Double.parseDouble(strPrice);
            }
        } catch (Throwable e) {
            if (strPrice.length() > 0) {
                String logMsg = "The value (" + strPrice + ") of thresholdprice of tier (" + name + ") is not a correct format";
                controller.logConfigError(logMsg);
            }
        }
        // get thresholdPrice by country
        try {
            JSONArray array ;
            array = obj.getJSONArray("thresholdprices");
            if (array != null) {
            getAdPriceForTierByCountry(array);
            }
        } catch (Throwable t) {
        }
        // "ingeo" is read before "exgeo" so that processExGeo can see inGeo and refuse to combine
        // the two.
        try {
            list = obj.getJSONArray("ingeo");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processInGeo(list);
        }
        try {
            list = obj.getJSONArray("exgeo");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processExGeo(list);
        }
        // "indevice" is read before "exdevice" for the same reason: processExDevice checks
        // inDevice.
        try {
            list = obj.getJSONArray("indevice");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processInDevice(list);
        }
        try {
            list = obj.getJSONArray("exdevice");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processExDevice(list);
        }
        // "limit" 1 rejects the tier when ad tracking is limited, "limit" 2 rejects it when
        // tracking is not limited, and 0 applies no restriction.
        if (controller.limitAdTracking) {
            if (getPositiveIntParam(obj, "limit", 0) == 1) {
                unusable = true;
                log("tier not usable: ad tracking limited");
                return;
            }
        } else {
            if (getPositiveIntParam(obj, "limit", 0) == 2) {
                unusable = true;
                log("tier not usable: limited to LAT only");
                return;
            }
        }
        // Only banner tiers read "bannerbidsource", and it is read before the sources and backfill
        // lists.
        if (banners) {
            try {
                list = obj.getJSONArray("bannerbidsource");
            } catch (Throwable t) {
                list = null;
            }
            if (list != null) {
                processBannerBidSource(list);
            }
        }
        try {
            list = obj.getJSONArray("sources");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processSources(list);
        }
        try {
            list = obj.getJSONArray("backfill");
        } catch (Throwable t) {
            list = null;
        }
        if (list != null) {
            processBackfill(list);
        }
    }

    /**
     * Marks the tier unusable if the device country matches any entry, ignoring case. With no
     * known country, or when ingeo was already given, the list is ignored.
     */
    protected final void processExGeo(JSONArray list) {
        String country = controller.getAdParams().getCountry();
        if (country == null) {
            return; // cannot process skip all
        }
        String name;
        if (inGeo) {
            controller.logConfigError("cannot have exgeo with ingeo for Tier: " + this.name);
            return;
        }
        for (int i = 0; i < list.length(); i += 1) {
            try {
                name = list.getString(i);
                // Entries that are not strings throw and are skipped by the empty catch.
                if (name.equalsIgnoreCase(country)) {
                    unusable = true;
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Starts from unusable and clears it only on a match, ignoring case. For example, ["US","ca"]
     * with country "CA" keeps the tier. An empty list leaves it unusable and logs an error.
     */
    protected final void processInGeo(JSONArray list) {
        String country = controller.getAdParams().getCountry();
        if (country == null) {
            return; // cannot process skip all
        }
        String name;
        inGeo = true;
        unusable = true;
        if (list.length() == 0) {
            controller.logConfigError("ingeo contains no countries in Tier:" + this.name);
            return;
        }
        for (int i = 0; i < list.length(); i += 1) {
            try {
                name = list.getString(i);
                if (name.equalsIgnoreCase(country)) {
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Marks the tier unusable when Build.MODEL equals any entry, ignoring case. It does nothing if
     * indevice was processed first.
     */
    protected final void processExDevice(JSONArray list) {
        String model = Build.MODEL;
        if (model == null) {
            return;
        }
        String name;
        if (inDevice) {
            controller.logConfigError("cannot have exdevice with indevice Tier: " + this.name);
            return;
        }
        for (int i = 0; i < list.length(); i += 1) {
            try {
                name = list.getString(i);
                if (name.equalsIgnoreCase(model)) {
                    unusable = true;
                    log("exdevice: unusable: " + model);
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Keeps the tier only when Build.MODEL matches an entry. Unlike processInGeo, an empty list
     * only logs and returns before unusable is set, so the tier stays usable.
     */
    protected final void processInDevice(JSONArray list) {
        String model = Build.MODEL;
        if (model == null) {
            return;
        }
        String name;
        if (list.length() == 0) {
            controller.logConfigError("indevice contains no devices Tier:" + this.name);
            return;
        }
        inDevice = true;
        unusable = true;
        for (int i = 0; i < list.length(); i += 1) {
            try {
                name = list.getString(i);
                if (name.equalsIgnoreCase(model)) {
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {
            }
        }
        log("indevice: not useable: " + model);
    }

    /**
     * Called before the new entry is added, so a match means the adapter already has a weighted
     * entry. The duplicate is only logged and is still added.
     */
    private void checkForDuplicateSource(MWAdNetAdapter adp) {
        Iterator<MWTierSource> sti = sources.iterator();
        while (sti.hasNext()) {
            MWTierSource ts = sti.next();
            if (ts.adapter == adp) {
                controller.logConfigError("Tier " + name + " duplicate source: " + adp.sourceName);
                break;
            }
        }
    }

    /**
     * Builds the weighted list from the "sources" objects and skips entries that are unknown,
     * unusable, of the wrong type, or used for banner precache. Weights 30 and 70 become entries
     * with weightLimit 30 and 100 and a totalWeight of 100. A weight of 0 or a negative weight
     * links the adapter to the tier but leaves it out of the weighted list.
     */
    private void processSources(JSONArray list) {
        JSONObject obj;
        String name;
        int weight;
        MWAdNetAdapter ma;
        sources = new ArrayList<MWTierSource>();
        for (int i = 0; i < list.length(); i++) {
            obj = list.optJSONObject(i);
            try {
                name = obj.getString("name");
            } catch (Throwable t) {
                controller.logConfigError("Exception processing sources Tier: " + this.name);
                continue; // skip configuration error
            }
            ma = controller.getSourcesByName().get(name);
            if (ma == null) {
                controller.logConfigError("Tier: " + this.name
                        + " cannot find source: " + name);
                continue;
            }
            if (ma.unusable) {
                continue;
            }
            if (banners && !ma.supportsBanners()) {
                controller.logConfigError("Tier " + this.name + " source does not support banners: "
                        + ma.sourceName);
                continue;
            }
            if (nativeAds && !ma.supportsNative()) {
                controller.logConfigError("Tier " + this.name + " source does not support native: "
                        + ma.sourceName);
                continue;
            }
            if (bidder && !ma.supportsBidder() && ma.priceFloor == 0) {
                controller.logConfigError("source in bidder tier without pricefloor source: " + ma.sourceName);
                continue;
            }
            if (offerwall && !ma.supportsOfferwall()) {
                controller.logConfigError("Tier " + this.name + " source does not support offerwall: "
                        + ma.sourceName);
                continue;
            }
            if (ma.usedForPrecache) {
                controller.logConfigError("Tier: " + this.name + " source: " + ma.sourceName
                        + " already used in bannerbidsource");
                continue;
            }
            // Adapter registration and the copy of type flags happen before the weight check, so
            // zero-weight sources still belong to this tier.
            checkSourceTier(ma);
            ma.addTier(this);
            ma.rewarded = rewarded;
            ma.banners = banners;
            ma.nativeAds = nativeAds;
            ma.bidder = bidder;
            ma.offerwall = offerwall;
            if (ma.netName.equals("MAX")) {
                controller.MAXActive = true;
            }
            weight = getPositiveIntParam(obj, "weight", 0);
            if (weight <= 0) {
                continue;
            }
            if (weight > 100) {
                controller.logConfigError("Tier " + this.name + " source "
                        + ma.sourceName + " weight > 100");
            }
            // totalWeight is raised before the entry is built, so each entry's weightLimit is the
            // running sum that includes its own weight.
            totalWeight += weight;
            MWTierSource ts = new MWTierSource(ma, weight, totalWeight);
            checkForDuplicateSource(ma);
            sources.add(ts);
        }
        // A total above 130 is only logged. Selection still works over whatever total results.
        if (totalWeight > 130) {
            controller.logConfigError("Tier "
                    + this.name + " weight=" + totalWeight);
        }
    }

    /**
     * Logs when an adapter already belongs to another tier whose type flags differ. The comparison
     * uses the flags the earlier tier copied onto the adapter. A first use, or a repeat in this
     * same tier, is not checked.
     */
    private void checkSourceTier(MWAdNetAdapter ma) {
        if (ma.tiers == null || ma.tiers.size() == 0 || ma.tiers.contains(this)) {
            return; // new tier or no type conflict
        }
        if (ma.rewarded != rewarded ||
                ma.nativeAds != nativeAds ||
                ma.banners != banners ||
                ma.bidder != bidder ||
                ma.offerwall != offerwall) {
            controller.logConfigError(ma.sourceName + " is configured in more than 1 tier type of tier");
        }
    }

    /**
     * Applies the same filters as processSources, keeping the list order. In a rewarded tier with
     * controller.rvBidding, the adapter with the highest supportsRVBidder value goes to
     * rvBidAdapter instead. For A=1, B=2, C=0, A is set aside first, then B replaces it and A
     * moves to backfill, and C is added directly, giving backfill [A, C]. An exception stops the
     * loop, so later entries are dropped.
     */
    private void processBackfill(JSONArray list) {
        String name;
        MWAdNetAdapter ma;
        backfill = new ArrayList<MWAdNetAdapter>();

        for (int i = 0; i < list.length(); i++) {
            try {
                name = list.getString(i);
                ma = controller.getSourcesByName().get(name);
                if (ma == null) {
                    controller.logConfigError("Tier: " + this.name
                            + " cannot find source: " + name);
                    continue;
                }
                if (ma.unusable) {
                    continue;
                }
                if (banners && !ma.supportsBanners()) {
                    controller.logConfigError("Tier " + this.name + " source does not support banners: "
                            + ma.sourceName);
                    continue;
                }
                if (nativeAds && !ma.supportsNative()) {
                    controller.logConfigError("Tier " + this.name + " source does not support native: "
                            + ma.sourceName);
                    continue;
                }
                if (bidder && !ma.supportsBidder() && ma.priceFloor == 0) {
                    controller.logConfigError("source in bidder tier without pricefloor source: " + ma.sourceName);
                    continue;
                }
                if (offerwall && !ma.supportsOfferwall()) {
                    controller.logConfigError("Tier " + this.name + " source does not support offerwall: "
                            + ma.sourceName);
                    continue;
                }
                if (ma.usedForPrecache) {
                    controller.logConfigError("Tier: " + this.name + " source: " + ma.sourceName
                            + " already used in bannerbidsource");
                    continue;
                }
                checkSourceTier(ma);
                ma.addTier(this);
                ma.rewarded = rewarded;
                ma.banners = banners;
                ma.nativeAds = nativeAds;
                ma.bidder = bidder;
                ma.offerwall = offerwall;
                if (ma.netName.equals("MAX")) {
                    controller.MAXActive = true;
                }
                if (rewarded && controller.rvBidding && ma.supportsRVBidder() > 0){
                    if (rvBidAdapter == null) {
                        rvBidAdapter = ma;
                    } else {
                        if (ma.supportsRVBidder() > rvBidAdapter.supportsRVBidder()){
                            backfill.add(rvBidAdapter);
                            rvBidAdapter = ma;
                        } else {
                            backfill.add(ma);
                        }
                    }
                } else {
                    backfill.add(ma);
                }
            } catch (Throwable t) {
                controller.logConfigError("Exception processing backfill Tier: " + this.name);
                break;
            }
        }
    }

    /**
     * Takes the first entry that is known, usable, and supports both banners and banner precache,
     * and stops there. Exceptions are printed and the next entry is tried.
     */
    private void processBannerBidSource(JSONArray list) {
        MWAdNetAdapter ma;
        for (int i = 0; i < list.length(); i++) {
            try {
                String name = list.getString(i);
                ma = controller.getSourcesByName().get(name);
                if (ma == null) {
                    controller.logConfigError("Tier: " + this.name
                            + " cannot find source: " + name);
                    continue;
                }
                if (ma.unusable) {
                    continue;
                }
                if (!ma.supportsBanners()) {
                    controller.logConfigError("Tier " + this.name + " source does not support banners: "
                            + ma.sourceName);
                    continue;
                }
                if (!ma.supportsBannerPrecache()) {
                    controller.logConfigError("Tier " + this.name + " source does not support bannerbidsource: "
                            + ma.sourceName);
                    continue;
                }
                checkSourceTier(ma);
                ma.banners = banners;
                ma.addTier(this);
                bannerBidAdapter = ma;
                break;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Removes the adapter from both lists and rebuilds the cumulative weightLimits so the ranges
     * stay contiguous. For weights 30, 70 and 20, removing the 70 leaves limits 30 and 50 with a
     * total of 50.
     */
    protected void removeAdapter(MWAdNetAdapter adp) {
        log("removeAdapter - " + adp.sourceName);
        if (sources != null) {
            Iterator<MWTierSource> sti = sources.iterator();
            MWTierSource ts;
            while (sti.hasNext()) {
                ts = sti.next();
                if (ts.adapter == adp) {
                    // Removing through the list while iterating is safe here only because the loop
                    // breaks right after.
                    sources.remove(ts);
                    break;
                }
            }
            totalWeight = 0;
            sti = sources.iterator();
            while (sti.hasNext()) {
                ts = sti.next();
                totalWeight += ts.weight;
                ts.weightLimit = totalWeight;
            }
        }
        if (backfill != null) {
            backfill.remove(adp);
        }
        adp.removeTier(this);
        // If the removed adapter was loading for this tier, the removal is routed through
        // requestError so the backfill walk goes on. Otherwise the reference is just dropped.
        if (adp == currentAdapter) {
            if (requestInProgress) {
                requestInProgress = false;
                if (adp.requestInProgress) {
                    adp.requestInProgress = false;
                    requestError(adp);
                } else {
                    currentAdapter = null;
                }
            } else {
                currentAdapter = null;
            }
        }
        if (adp == currentBannerSource) {
            currentBannerSource = null;
        }
        if (adp == currentNativeSource) {
            currentNativeSource = null;
        }
        // A removed bid adapter must stop precaching before it is released.
        if (bannerBidAdapter != null && adp == bannerBidAdapter) {
            bannerBidAdapter.stopBannerPrecache();
            bannerBidAdapter = null;
        }
    }

    /**
     * Writes the whole day's total, saved plus session, not an increment. Calling it more than
     * once for the same count does not double it.
     */
    protected void updateDailyDisplays() {
        try {
            android.content.SharedPreferences sp =
                    controller.getActivity().getSharedPreferences(
                            "MWAds2", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(name + "TDailyDisplays", savedDailyDisplays + displays);
            editor.commit();
        } catch (Throwable e) {
            return;
        }
    }

    // If someone clears the ad's data
    protected void clearAdapterState(MWAdNetAdapter adp) {
        if (currentAdapter == adp) {
            currentAdapter = null;
        }
    }

    /**
     * For offerwall tiers with no ready current adapter, only backfill index 0 is checked. When it
     * is ready, it becomes currentAdapter so display can use it.
     */
    protected boolean isAdReadyToDisplay() {
        if ((currentAdapter != null) && currentAdapter.isAdReady()) {
            return true;
        }
        if (offerwall) {
            // only the first backfill source is used for offerwall
            if (backfill == null) return false;
            if (backfill.size() > 0) {
                MWAdNetAdapter adp = backfill.get(0);
                if (adp != null && adp.isAdReady()) {
                    currentAdapter = adp;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the adapter's preDisplay succeeds. A success records the time for the
     * minAdTime gate, counts the display, saves the daily total when a daily cap exists, and moves
     * the controller's interstitial slot on.
     */
    public boolean display() {
        lastSourceDisplayed = null;
        boolean result = false;
        if (offerwall) {
            if (!isAdReadyToDisplay()) {
                return false;
            }
        }
        if (currentAdapter != null) {
            result = currentAdapter.preDisplay(this);
            if (result) {
                // uptimeMillis is used so that the startRequests gate is not affected by
                // wall-clock changes.
                lastAdTime = SystemClock.uptimeMillis();
                lastSourceDisplayed = currentAdapter;
                if (result || !requestInProgress) {
                    // The shown adapter is released so the next startRequests selects again.
                    currentAdapter = null;
                }
                ++displays;
                if (dailyCap > 0) {
                    updateDailyDisplays();
                }
                controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
            }
        }
        if(result && offerwall){
            controller.addSWImpressionEvent("offerwall", lastSourceDisplayed);
        }
        return result;
    }


    /**
     * Returns 0 unless the current adapter has an ad ready.
     */
    protected double getActiveAdPrice() {
        if ((currentAdapter != null) && currentAdapter.isAdReady()) {
            return currentAdapter.getAdPrice();
        }
        return 0;
    }
    /**
     * Uses the current adapter's price when it is above 0. Otherwise, including when there is no
     * current adapter, it returns the tier's thresholdPrice.
     */
    protected double getAdPrice() {
        if ((currentAdapter != null)) {
            double price = currentAdapter.getAdPrice();
            if(price > 0){
                return price;
            }
        }
        return thresholdPrice;
    }



    /**
     * Checks the caps first, then looks for a ready ad in the current adapter, any backfill
     * adapter, or the RV bid adapter. An exception yields false.
     */
    protected boolean isRewardedAdAvailable() {
        try {
            if ((sessionCap > 0) && (displays >= sessionCap)) {
                return false;
            }
            if ((dailyCap > 0) && ((displays + savedDailyDisplays) >= dailyCap)) {
                return false;
            }
            if ((currentAdapter != null) && currentAdapter.isAdReady()) {
                return true;
            }
            if ((backfill != null) && backfill.size() != 0) {
                for (int i = 0; i < backfill.size(); i++) {
                    if (backfill.get(i).isAdReady()) {
                        return true;
                    }
                }
            }
            if (rvBidAdapter != null && rvBidAdapter.isAdReady()){
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }
    private MWAdNetAdapter rvBidAdapter;
    /**
     * Shows the bid ad only if its price is strictly above the ready current adapter's price. For
     * example, bid 1.2 against current 1.5 falls through, and equal prices also fall through.
     * currentAdapter is left as is, so its cached ad stays available.
     */
    private boolean displayRVBid(){
        log("RVBID displayRVBid");
        if (rvBidAdapter.isAdReady()) {
            double backfill_price = 0;
            if (currentAdapter != null && currentAdapter.isAdReady()) {
                backfill_price = currentAdapter.getAdPrice();
            }
            if (rvBidAdapter.getAdPrice() > backfill_price){
                if (rvBidAdapter.preDisplay(this)){
                    ++displays;
                    if (dailyCap > 0) {
                        updateDailyDisplays();
                    }
                    lastSourceDisplayed = rvBidAdapter;
                    controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Tries, in order, the RV bid adapter, then currentAdapter, then the first ready backfill
     * adapter whose preDisplay succeeds. currentAdapter is cleared even when its preDisplay fails,
     * so that ad is not tried again.
     */
    protected boolean displayRewardedAd() {
        if ((sessionCap > 0) && (displays >= sessionCap)) {
            return false;
        }
        if ((dailyCap > 0) && ((displays + savedDailyDisplays) >= dailyCap)) {
            return false;
        }
        if (rvBidAdapter !=null){
            if (displayRVBid()){
                return true;
            }
        }
        if (currentAdapter != null) {
            if (currentAdapter.preDisplay(this)) {
                ++displays;
                if (dailyCap > 0) {
                    updateDailyDisplays();
                }
                lastSourceDisplayed = currentAdapter;
                currentAdapter = null;
                controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                return true;
            }
            currentAdapter = null;
        }
        if ((backfill != null) && backfill.size() != 0) {
            MWAdNetAdapter adp;
            for (int i = 0; i < backfill.size(); i++) {
                adp = backfill.get(i);
                if (adp.isAdReady() && adp.preDisplay(this)) {
                    ++displays;
                    if (dailyCap > 0) {
                        updateDailyDisplays();
                    }
                    lastSourceDisplayed = adp;
                    controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                    return true;
                }
            }
        }
        return false;
    }

    // Returns the adapter picked by weight, or null
    private MWAdNetAdapter findSourceByWeight() {
        // Reset first so that any null return leaves "U" for callers that read select.
        select = "U";
        if (sources == null) {
            return null;
        }
        if (sources.size() == 0) {
            return null;
        }
        if (totalWeight <= 0) {
            return null;
        }
        // Picks a value in [0, totalWeight). Sources with weights 30 and 70 get weightLimits 30
        // and 100, so 0..29 falls to the first and 30..99 to the second. Each range includes its
        // lower end and excludes its weightLimit, so every source gets as many numbers as its
        // weight.
        int rnd = rand.nextInt(totalWeight);
        Iterator<MWTierSource> sti = sources.iterator();
        MWTierSource a;
        while (sti.hasNext()) {
            a = sti.next();
            // check if the rnd falls within the source's range
            if ((rnd < a.weightLimit) && (rnd >= (a.weightLimit - a.weight))) {
                log("findSourceByWeight rnd=" + rnd
                        + " tw=" + totalWeight
                        + " a.w=" + a.weight
                        + " a.wl=" + a.weightLimit
                        + " name=" + a.adapter.sourceName);
                select = "W"; // weighted selection
                return a.adapter;
            }
        }
        log("no weighted source found");
        return null; // no selection found
    }

    /**
     * Continues from backfillPosition + 1 and returns the first adapter whose preRequest succeeds
     * and that is still enabled. The weighted pick is skipped once when the list has more than one
     * entry. For backfill [A, B, C], weightAdapter B and position -1: if A fails, B is skipped and
     * C is tried, and on success backfillPosition becomes 2.
     */
    private MWAdNetAdapter requestNextBackfill() {
        MWAdNetAdapter adapter;
        if (nativeAds) {
            controller.logCriticalError("requestNextBackfill called for native Tier",
                    null);
            return null;
        }
        if (banners) {
            controller.logCriticalError("requestNextBackfill called for banner Tier",
                    null);
            return null;
        }
        select = "U";
        if ((backfill == null) || (backfill.size() == 0)) {
            return null;
        }
        iteratingBackfill = true;
        for (int i = backfillPosition + 1; i < backfill.size(); i++) {
            adapter = backfill.get(i);
            if (adapter == weightAdapter && backfill.size() > 1) {
                // already requested by weight, skip it once
                weightAdapter = null;
                continue;
            }
            // The flag is raised before preRequest and cleared only when an adapter disables
            // itself after a good preRequest.
            requestInProgress = true;
            if (adapter.preRequest(this)) {
                if (adapter.enabled) {
                    backfillPosition = i;
                    selectedByBackfill = true;
                    log("backfill selected: " + adapter.sourceName);
                    iteratingBackfill = false;
                    select = "B"; // backfill selection
                    return adapter;
                } else {
                    log("adapter disabled after good preRequest");
                    requestInProgress = false;
                }
            }
        }
        iteratingBackfill = false;
        return null;
    }


    /**
     * Returns true when a request started or an ad is already ready. Non-rewarded tiers wait out
     * minAdTime with a 2 s allowance: with minAdTime 30000, 27000 ms since the last ad is too
     * soon, while 28500 ms proceeds. Caps are checked next, and the per-run backfill state is
     * reset.
     */
    public boolean startRequests() {
        log("startRequests");
        if (!rewarded && minAdTime > 0 && lastAdTime > 0) {
            if ((SystemClock.uptimeMillis() - lastAdTime) < (minAdTime - 2000)) {
                log("Too soon to do request");
                return false;
            }
        }
        if ((sessionCap > 0) && (displays >= sessionCap)) {
            return false;
        }
        if ((dailyCap > 0) && ((displays + savedDailyDisplays) >= dailyCap)) {
            return false;
        }
        requestStartTime = System.currentTimeMillis(); // for logging
        selectedByBackfill = false;
        backfillPosition = -1;
        // While this is true, requestError stops after clearing state, so a failure reported
        // during this call falls to the backfill step below. The finally block always clears it.
        noBackfillOnError = true;
        try {
            MWAdNetAdapter ad;
            // The RV bid adapter is asked to load alongside the others. If a backfill ad is
            // already cached, no new weighted request is made.
            if (rewarded && (rvBidAdapter != null)) {
                if (!rvBidAdapter.isAdReady()){
                    rvBidAdapter.preRequest(this);// doesn't need to succeed
                }
                if (currentAdapter != null && currentAdapter.isAdReady()){
                    return true; // don't do weight request if backfill is ready
                }
            }
            currentAdapter = findSourceByWeight();
            weightAdapter = currentAdapter;
            if (currentAdapter != null) {
                requestInProgress = true;
                if (currentAdapter.preRequest(this)) {
                    // preRequest with success can turn off adapter
                    if (currentAdapter != null && currentAdapter.enabled) {
                        return true;
                    }
                    log("adapter disabled after good preRequest");
                    requestInProgress = false;
                } else {
                    requestInProgress = false;
                }
            }
            // backfillPosition was reset to -1 above, so any other value means a backfill adapter
            // was already selected during the weighted request.
            if (backfillPosition != -1) {
                log("backfill processing already started");
                return true;
            }
            ad = requestNextBackfill();
            currentAdapter = ad;
            if (ad != null) {
                return true;
            }
            // no more sources, requests finished
            return false;
        } finally {
            noBackfillOnError = false;
        }
    }

    /**
     * Errors from the RV bid adapter are ignored. Otherwise the failed adapter is released and the
     * next backfill adapter is requested. With controller.haveISM, the walk restarts from index 0.
     * When nothing is left, only tiers that are neither rewarded nor native report themselves
     * finished to the controller.
     */
    protected void requestError(MWAdNetAdapter adp) {
        log("requestError source=" + adp.sourceName);
        if (adp == rvBidAdapter){
            return;
        }
        requestInProgress = false;
        if (currentAdapter == adp) {
            currentAdapter = null;
        }
        if (controller.haveISM) {
            currentAdapter = null;
            backfillPosition = -1;
        }

        // if interstitial exhausted or request timesup don't continue
        if (iteratingBackfill
                || noBackfillOnError
                || ((currentAdapter = requestNextBackfill()) != null)) {
            return;
        }
        if (rewarded || nativeAds) { // special reward tier
            return;
        }
        controller.tierFinished(this);
    }

    private long requestStartTime;

    /**
     * Ignores the RV bid adapter. Otherwise it logs the time since startRequests once and clears
     * the loading flag.
     */
    void requestSuccess(MWAdNetAdapter adp) {
        log("requestSuccess source=" + adp.sourceName);
        if (adp == rvBidAdapter){
            return;
        }

        if (requestStartTime > 0) {
            log("Time to get ad " + (System.currentTimeMillis() - requestStartTime) + " milliseconds");
            requestStartTime = 0;
        }
        requestInProgress = false;
    }

    void startRewardTierRequest() {
        activated = startRequests();
    }

    /**
     * Starts the rewarded request 100 ms later on the controller's handler instead of in the
     * caller's frame.
     */
    void startRewardTierRequestDelay() {
        controller.handler.postDelayed(StartRewardedTierTask, 100);
    }

    /* banner support */
    private boolean requestNewBanner() {
        try {
            if (stopped) {
                log("requestNewBanner stopped");
                return false;
            }
            if (nextBannerSource != null) {
                log("nextBannerSource is not null");
                return true;
            }
            try {
                if (!controller.isNetAvail()) {
                    log("net not avail, banner request delayed");
                    controller.getHandler().postDelayed(BannerRefreshTask, 15000);
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            bannerRequestStartTime = System.currentTimeMillis();
            bannerRequests = 0;
            nextBannerSource = findSourceByWeight();
            if ((nextBannerSource != null)) {
                if (nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER)) {
                    nextBannerSource = null;
                } else if ((nextBannerSource.sessionCap > 0) && (nextBannerSource.displays >= nextBannerSource.sessionCap)) {
                    return requestBannerFromBackfill();
                } else if ((nextBannerSource.dailyCap > 0) && ((nextBannerSource.displays + nextBannerSource.savedDailyDisplays) >= nextBannerSource.dailyCap)) {
                    return requestBannerFromBackfill();
                } else {
                    nextBannerSource.activeTier = this;
                    waitingForBannerRequest = true;
                    nextBannerSource.requestStartTime = System.currentTimeMillis();
                    // Only a request that actually started arms the timeout, which then waits for
                    // bannerLoaded or bannerLoadFailed.
                    if (nextBannerSource.getBanner(bannerActivity)) {
                        setBannerTimeout();
                        return true;
                    } else {
                        return requestBannerFromBackfill();
                    }
                }
            }
            return requestBannerFromBackfill();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Makes at most backfill.size() attempts, starting at bannerBackfillIdx and wrapping. With 3
     * entries and an index of 2, it tries 2, 0, 1. Sources that are out of range or over a cap are
     * skipped. The first source whose getBanner starts a request arms the timeout and returns
     * true.
     */
    private boolean requestBannerFromBackfill() {
        try {
            if (stopped) {
                log("requestBannerFromBackfill stopped");
                return false;
            }
            select = "B";
            if ((backfill == null) || (backfill.size() == 0)) {
                nextBannerSource = null;
                return false;
            }
            for (int i = 0; i < backfill.size(); i++) {
                if (bannerBackfillIdx >= backfill.size()) {
                    bannerBackfillIdx = 0;
                }
                nextBannerSource = backfill.get(bannerBackfillIdx);
                ++bannerBackfillIdx;
                if (nextBannerSource == null) {
                    continue;
                }
                if (nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER)) {
                    nextBannerSource = null;
                    continue;
                } else if ((nextBannerSource.sessionCap > 0) && (nextBannerSource.displays >= nextBannerSource.sessionCap)) {
                    nextBannerSource = null;
                } else if ((nextBannerSource.dailyCap > 0) && ((nextBannerSource.displays + nextBannerSource.savedDailyDisplays) >= nextBannerSource.dailyCap)) {
                    nextBannerSource = null;
                } else {
                    // use the precached bannerbidsource instead when its price beats
                    // this source's pricefloor or the refresh time is running out
                    if (bannerBidAdapter != null) {
                        double price = bannerBidAdapter.getPrecachePrice();
                        if(price > 0.0) {
                            // The precached bid banner replaces this source when the refresh time
                            // is nearly used up, for example 29000 ms into a 30000 ms refresh, or
                            // when its price beats the source's priceFloor. The index is stepped
                            // back so the displaced source is tried next time.
                            if (System.currentTimeMillis() - bannerRequestStartTime >= (controller.bannerRefreshTime - 1000)) {
                                log("bannerbidsource inserted into backfill timesup");
                                --bannerBackfillIdx;
                                nextBannerSource = bannerBidAdapter;
                            } else if (price > nextBannerSource.priceFloor) {
                                log("bannerbidsource inserted into backfill price=" + price);
                                --bannerBackfillIdx;
                                nextBannerSource = bannerBidAdapter;
                            }
                        }
                    }
                    nextBannerSource.activeTier = this;
                    waitingForBannerRequest = true;
                    nextBannerSource.requestStartTime = System.currentTimeMillis();
                    if (nextBannerSource.getBanner(bannerActivity)) {
                        setBannerTimeout();
                        return true;
                    }
                }
            }
            nextBannerSource = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * The timeout is armed only when a request is marked as waiting.
     */
    private void setBannerTimeout() {
        if (!waitingForBannerRequest) {
            log("cannot set banner timeout no request in progress");
            return;
        }
        controller.getHandler().postDelayed(BannerTimeoutTask, controller.deadmanTime);
    }

    private void clearBannerTimeout() {
        try {
            controller.getHandler().removeCallbacks(BannerTimeoutTask);
        } catch (Throwable t) {
        }
    }

    /**
     * The container view is made once and reused across refreshes. Bid precaching starts only when
     * the first request starts. A null return means no source could be asked for a banner.
     */
    protected View getBanner(Activity act) {
        log("getBanner");
        bannerActivity = act;
        if (appBannerView == null) {
            appBannerView = new FrameLayout(controller.getActivity(), null);
            appBannerView.setHorizontalScrollBarEnabled(false);
            appBannerView.setVerticalScrollBarEnabled(false);
        }
        if (requestNewBanner()) {
            bannersActive = true;
            if (bannerBidAdapter != null) {
                bannerBidAdapter.startBannerPrecache();
            }
        } else {
            return null;
        }
        return appBannerView;
    }

    /**
     * Stops the refresh tasks, removes the container from its parent, and releases both the shown
     * and the loading adapters so later callbacks from them are ignored.
     */
    protected void clearBanner() {
        try {
            log("clearBanner");
            try {
                controller.handler.removeCallbacks(BannerRefreshTask);
            } catch (Throwable t) {
            }
            try {
                controller.handler.removeCallbacks(BannerRefreshBackfillTask);
            } catch (Throwable t) {
            }
            bannersActive = false;
            if (appBannerView != null) {
                appBannerView.removeAllViews();
                ViewGroup parent = (ViewGroup) appBannerView.getParent();
                if (parent != null) {
                    parent.removeView(appBannerView);
                }
            }
            if (currentBannerSource != null) {
                currentBannerSource.clearBanner();
                currentBannerSource.clicked = false;
                currentBannerSource.activeTier = null;
                currentBannerSource = null;
            }
            if (nextBannerSource != null) {
                nextBannerSource.clearBanner();
                nextBannerSource.activeTier = null;
                nextBannerSource = null;
            }
            if (bannerBidAdapter != null) {
                bannerBidAdapter.stopBannerPrecache();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Adapters can report from any thread. The call is posted again on the UI thread, so the two
     * field writes before the check run twice. A failure from a source that is no longer
     * nextBannerSource is ignored. Otherwise the next backfill source is tried after 50 ms through
     * the rotating index.
     */
    protected void bannerLoadFailed(final MWAdNetAdapter adp) {
        log("bannerLoadFailed:" + adp.sourceName);
        adp.requestMsg = "NO_FILL";
        waitingForBannerRequest = false;
        try {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                log("bannerLoadFailed is not on main thread");
                bannerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        bannerLoadFailed(adp);
                    }
                });
                return;
            }
            if (adp != nextBannerSource) {
                return;  // banner has gone to background no longer valid
            }
            ++bannerRequests;
            nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
            controller.addSWRequestEvent(true, "banner", adp);
            clearBannerTimeout();
            nextBannerSource = null;
            controller.handler.postDelayed(BannerRefreshBackfillTask, 50);
            if (controller.unity && UnityAdControl.instance != null) {
                UnityAdControl.instance.onBannerFailed();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Resetting bannerBackfillIdx makes the next backfill rotation start from index 0. After the
     * thread check and the stale-source check, the new banner replaces the old one. The old
     * banner's click state is recorded first, then the display is counted and the next refresh is
     * scheduled.
     */
    protected void bannerLoaded(final MWAdNetAdapter adp) {
        log("bannerLoaded " + adp.sourceName);
        adp.requestMsg = "SUCCESS";

        try {
            waitingForBannerRequest = false;
            bannerBackfillIdx = 0;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                log("bannerLoaded is not on main thread");
                bannerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        bannerLoaded(adp);
                    }
                });
                return;
            }
            if (adp != nextBannerSource) {
                return;  // banner has gone to background no longer valid
            }
            ++bannerRequests;
            log("*banner obtained in " + (System.currentTimeMillis() -
                    bannerRequestStartTime) + " millis and " + bannerRequests + " requests");
            // If loads come back faster than the refresh time and under 10000 ms, the floor is
            // raised. For example, with a 30000 ms refresh time, an actual refresh of 8000 ms sets
            // the floor to 10000 from then on.
            if (bannerRefreshStartTime > 0) {
                bannerActualRefresh = System.currentTimeMillis() - bannerRefreshStartTime;
                if (bannerActualRefresh < controller.bannerRefreshTime
                        && bannerActualRefresh < 10000) {
                    // to avoid sources that only get nofill
                    // set a MINIMUM refresh of 10000
                    bannerLowestRefresh = 10000;
                }
                log("*banner actual refresh time " + bannerActualRefresh + " millis");
            }
            nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
            if (!controller.haveISM) {
                controller.addSWRequestEvent(false, "banner", adp);
            }
            clearBannerTimeout();
            controller.storeLastBannerAdNet(adp.netName);
            if (currentBannerSource != null) {
                if (currentBannerSource.clicked) {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
                } else {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
                }

                currentBannerSource.clearBanner();
                currentBannerSource.clicked = false;
            }
            currentBannerSource = nextBannerSource;
            nextBannerSource = null;
            controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, currentBannerSource.getBannerPrice());
            if (controller.unity && UnityAdControl.instance != null) {
                UnityAdControl.instance.onBannerLoaded();
            }
            ++adp.displays;
            if (adp.dailyCap > 0) {
                adp.updateDailyDisplays();
            }
            appBannerView.removeAllViews();
            View view = adp.getBannerView();
            if (view != null) {
                // A view that already has a parent is not added again.
                if (view.getParent() == null) {
                    appBannerView.addView(view);
                }
                controller.incNextSlot(MWAdNetController.AdTypes.BANNER);
                if(!controller.haveISM && !adp.netName.equalsIgnoreCase("AdMob")) {
                    controller.addSWImpressionEvent("banner", adp);
                }
            } else {
                log("view is null cannot add to banner");
                adp.disableAdapter();
            }
            // Slow loads shorten the next delay. With a refresh time of 30000 ms, 3 requests give
            // 1000 + 1000 = 2000, so the delay is 28000, and 12 requests give 6000 + 2000 = 8000,
            // so the delay is 22000. The cut keeps at least 5000 ms: with a refresh time of 10000
            // and 12 requests it becomes 5000. The result is then raised to bannerLowestRefresh if
            // it falls below it.
            long interval; // calculate refresh interval
            if (bannerRequests > 0) {
                interval = (bannerRequests / 2) * 1000;
                if (bannerRequests > 10) {
                    interval += 2000;
                } else {
                    interval += 1000;
                }
                if ((controller.bannerRefreshTime - interval) < 5000) {
                    interval = controller.bannerRefreshTime - 5000;
                }
            } else {
                if (controller.bannerRefreshTime > 15000) {
                    interval = 2000;
                } else {
                    interval = 1000;
                }
            }
            interval = controller.bannerRefreshTime - interval;
            if (interval < bannerLowestRefresh) {
                interval = bannerLowestRefresh;
            }
            log("*banner refresh set to " + interval);
            bannerRefreshStartTime = System.currentTimeMillis();
            if (controller.bannerRefreshTime != 99999000) { // 99999000 disables auto refresh
                controller.handler.postDelayed(BannerRefreshTask, interval);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The native source asked most recently, either from the weighted pick or from the backfill.
     */
    protected MWAdNetAdapter currentNativeSource;

    /**
     * Tries the weighted source first if it is enabled and in range. Otherwise it tries the first
     * enabled, in-range backfill entry and records its index for nativeFail. The result is that
     * adapter's getNative return. If no adapter qualifies, or an exception occurs, it returns
     * false.
     */
    public boolean getNative(final Activity act, ACNativeAdRequest adRequest) {
        try {
            log("getNative");
            nativeBackfillIndex = -1;
            currentNativeSource = findSourceByWeight();
            if (currentNativeSource != null && currentNativeSource.enabled
                    && !currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) {
                adRequest.activity = act;
                currentNativeSource.activeTier = this;
                return currentNativeSource.getNative(adRequest);
            } else {
                if ((backfill == null) || (backfill.size() == 0)) {
                    return false;
                }
                select = "B";
                for (int i = 0; i < backfill.size(); i++) {
                    nativeBackfillIndex = i;
                    currentNativeSource = backfill.get(i);
                    if (currentNativeSource != null && currentNativeSource.enabled
                            && !currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) {
                        adRequest.activity = act;
                        currentNativeSource.activeTier = this;
                        return currentNativeSource.getNative(adRequest);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Moves past nativeBackfillIndex and asks each later, different, enabled and in-range adapter
     * until one getNative returns true. If none does, the request gets its error flag and
     * nativeAdError. For example, after a weighted source fails with backfill [A, C], A at index 0
     * is tried next.
     */
    protected void nativeFail(ACNativeAdRequest adRequest) {
        try {
            log("nativeFail");
            if ((currentNativeSource == null) || (backfill == null) || (backfill.size() == 0)) {
                adRequest.error = true;
                adRequest.nativeAdError();
                return;
            }
            adRequest.nativeAdMWX2 = null; // make sure it is set to null
            ++nativeBackfillIndex;
            if ((nativeBackfillIndex < backfill.size())) {
                for (int i = nativeBackfillIndex; i < backfill.size(); i++) {
                    if (currentNativeSource != backfill.get(i)) {
                        currentNativeSource = backfill.get(i);
                        nativeBackfillIndex = i;
                        if (currentNativeSource != null && currentNativeSource.enabled
                                && !currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) {
                            currentNativeSource.activeTier = this;
                            if (currentNativeSource.getNative(adRequest)) {
                                return;
                            }
                        }
                    }
                }
            }
            adRequest.error = true;
            adRequest.nativeAdError();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Acts only when the expired adapter is the current one. During a backfill walk the loop picks
     * the next adapter itself. Otherwise the walk restarts from index 0, and if nothing is found,
     * non-rewarded tiers report themselves finished.
     */
    public void adExpired(MWAdNetAdapter adp) {
        log("Ad expired");
        if (currentAdapter == adp) {
            currentAdapter = null;
            if (iteratingBackfill) {
                return; // current adapter will process after backfill select
            } else {
                backfillPosition = -1;
                currentAdapter = requestNextBackfill();
                if (currentAdapter != null) {
                    return;
                }
            }
            // no more sources, pass off to controller unless rewarded
            if (!rewarded) {
                controller.tierFinished(this);
            }
        }
    }


    /* Lifecycle callbacks */
    protected void onStop() {
        stopped = true;
        if (banners) {
            log("onStop");
            try {
                controller.handler.removeCallbacks(BannerRefreshBackfillTask);
            } catch (Throwable t) {
            }
            try {
                controller.handler.removeCallbacks(BannerRefreshTask);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Restarts refresh only for a banner tier that was showing banners, using a slightly shorter
     * delay: 15000 becomes 14000 and 30000 becomes 28000. A refresh time of 99999000 keeps auto
     * refresh off.
     */
    protected void onStart() {
        stopped = false;
        if (banners && bannersActive) {
            log("onStart");
            try {
                int time;
                if (controller.bannerRefreshTime <= 15000) {
                    time = controller.bannerRefreshTime - 1000;
                } else {
                    time = controller.bannerRefreshTime - 2000;
                }
                if (controller.bannerRefreshTime != 99999000)
                controller.handler.postDelayed(BannerRefreshTask, time);
            } catch (Throwable t) {
            }
        }
    }

    protected void onResume() {
        stopped = false;
    }

    protected void onPause() {
    }
    /**
     * Checks every entry, so the last one matching the country, ignoring case, sets
     * thresholdPrice. Entries missing a key are logged as JSON errors, and values that do not
     * parse are logged as format errors. With no known country, nothing matches.
     */
    private void getAdPriceForTierByCountry(JSONArray list)
    {
        String country = controller.getAdParams().getCountry();
        String value = "";
        for (int i = 0; i < list.length(); i++)
        {
            try
            {
                JSONObject obj = list.getJSONObject(i);
                String countryItem = obj.getString("country");
                value = obj.getString("value");
                double price = Double.parseDouble(value);
                if(countryItem.equalsIgnoreCase(country))
                {
                    thresholdPrice = price;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                controller.logConfigError("country and value can not be empty.");
            }
            catch (RuntimeException re)
            {
                String logMsg = "The value (" + value + ") of thresholdprices of tier (" + name + ") is not a correct format";
                controller.logConfigError(logMsg);
            }
        }
    }
}
