/*
 * Fetches header bids for one banner slot from the Amazon DTB SDK and turns each into targeting
 * keywords priced through a configured keyword-to-price table. adapterInit reads the app and slot
 * IDs and checks the table, startNet registers the SDK and fires the first bid, and the
 * asynchronous callback stores the result in amazonKeywords and amazonPricePoint.
 * getAmazonKeywords looks the price point up in the table, compares its price with a floor and
 * hands the keywords out once. Only one bid exists at a time: a new request is refused while a
 * fetched bid is waiting or a request is in flight.
 */
package com.cyreno.advertising;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAmazonBidderAdapter extends MWAdNetAdapter {

    protected static boolean initialized;

    public String bidInfo;
    private String amazonApp;
    private String amazonSlot;
    public String amazonPricePoint;
    /**
     * Keywords from the last successful bid; while non-null, requestAmazonBid refuses to fetch
     * another.
     */
    private String amazonKeywords;
    private boolean amazonRequestInProgress;
    /**
     * Set from the table on every price-point match, including when the price then loses to the
     * floor.
     */
    public double amazonPrice;
    /**
     * Entries each carry "keyword" and "price" strings from the "amazonprice" config array; null
     * makes getAmazonKeywords return null for every call.
     */
    private JSONArray amazonKeywordsPrices;
    /**
     * Counts failed bids over the adapter's lifetime; nothing in this class resets it.
     */
    private int amazonErrors;
    private boolean amazonConfigured;

    public void adapterInit(JSONObject config) {

        netName = "AmazonBidder";

        amazonConfigured = false;

        try {
            amazonApp = config.getString("amazonapp");
            // The slot is also used as the reporting placement ID. If either key is absent,
            // getString throws, the catch below absorbs it, and the adapter stays unconfigured.
            amazonSlot = tdPlacementID = config.getString("amazonslot");
            if (amazonApp != null && amazonSlot != null) {
                amazonConfigured = true;
            }

            // The disable check uses the name "Amazon", not netName, and skips loading the price
            // table.
            if (controller.isNetDisabled("Amazon")) {
                log("Amazon Disabled by Disable param");
                amazonConfigured = false;
            }
            else {
                loadAmazonPrices(config);
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public boolean shouldCheckNetID() {
        return false;
        }

    public String getSDKVersion() {
        return AdRegistration.getVersion();
    }

    public boolean startNet() {

        // The registration flag lives statically on the controller, so the SDK is registered once
        // per process; later calls do nothing, and the method returns true even when registration
        // fails.
        if (amazonConfigured && !MWAdNetController.AmazonInitialised) {
            try {
                AdRegistration.getInstance(amazonApp, activity);
                // Consent is only set for GDPR users and maps the controller's consent flag to
                // explicit yes or no.
                if (controller.subjectToGDPR) {
                    AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                    if (controller.consentObtained)
                        AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                    else
                        AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                    }

                MWAdNetController.AmazonInitialised = true;
                requestAmazonBid();
                }
            catch (Throwable ex) {
                amazonConfigured = false;
                controller.logCriticalError("Error initializing Amazon", ex);
                // NoClassDefFoundError means the SDK classes are not on the classpath; the alert
                // is skipped when noSupportAlert is set or BuildType equals 1.
                if (ex instanceof NoClassDefFoundError) {
                    if (controller.noSupportAlert == false) {
                        if (AdControl2.BuildType != 1) {
                            controller.errorAlert("Missing DTBAndroidSDK dependency");
                        }
                    }
                }
            }
        }
        return true;
    }

    void requestAmazonBid()
    {
        if (!amazonConfigured)
            return;

        // A fetched bid that hasn't been handed out yet blocks a new request. getAmazonKeywords
        // clears it when the price meets the floor or the price point is not in the table.
        if (amazonKeywords != null)
            return;

        if (amazonRequestInProgress)
            return;

        try {
            // Cleared first so getAmazonKeywords returns null until onSuccess stores the new bid.
            bidInfo = null;
            amazonPricePoint = null;
            amazonRequestInProgress = true;

            DTBAdRequest loader;

            loader = new DTBAdRequest();


            String ccpaPrivacyString = controller.getCCPAPrivacyString();

            // Only a four-character US Privacy string is forwarded; a failure to attach it does
            // not stop the bid.
            if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
                try {
                    loader.putCustomTarget("us_privacy", ccpaPrivacyString);
                }
                catch (Throwable ex) {
                    System.out.println(ex.getMessage());
                }
            }


            // Tablets bid on a 728x90 leaderboard, phones on a 320x50 banner.
            if (MWAdNetController.tablet) {
                loader.setSizes(new DTBAdSize(728, 90, amazonSlot));
            }
            else {
                loader.setSizes(new DTBAdSize(320, 50, amazonSlot));
            }

            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    log("requestAmazonBid error: " + adError.getMessage());
                    amazonRequestInProgress = false;
                    amazonErrors++;
                    // The adapter stops bidding after attempts + 1 failures, for example the
                    // fourth failure when attempts is 3.
                    if (amazonErrors > attempts) {
                        amazonConfigured = false;
                        log("Amazon errors exceeded attempts");
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    try {
                        amazonRequestInProgress = false;
                        // Stored here and consumed by getAmazonKeywords, which matches the price
                        // point against the table.
                        amazonKeywords = adResponse.getMoPubKeywords();
                        amazonPricePoint = SDKUtilities.getPricePoint(adResponse);
                        bidInfo = SDKUtilities.getBidInfo(adResponse);
                        log("amazonKeywords=" + amazonKeywords);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Throwable ex) {
            controller.logCriticalError("Amazon bid exception", ex);
        }
    }

    private void loadAmazonPrices(JSONObject config)
    {
        int i;
        JSONObject jobj;

        try {
            amazonKeywordsPrices = config.getJSONArray("amazonprice");
        }
        catch (Throwable ex) {
            amazonKeywordsPrices = null;
        }

        if (amazonKeywordsPrices == null) {
            return;
        }

        try {
            // Validation only; the loop stores nothing.
            for (i = 0; i < amazonKeywordsPrices.length(); i++) {
                jobj = amazonKeywordsPrices.getJSONObject(i);
                String s = jobj.getString("keyword");
                if (s == null)
                {
                    amazonKeywordsPrices = null;
                    break;
                }
                s = jobj.getString("price");
                if (s == null)
                {
                    amazonKeywordsPrices = null;
                    break;
                }
            }
        }
        catch (Throwable ex) {
            // A non-object entry or a missing key lands here and turns the adapter off.
            amazonKeywordsPrices = null;
            amazonConfigured = false;
            controller.logConfigError("amazonprice error");
            return;
        }


        if (amazonKeywordsPrices == null)
        {
            amazonConfigured = false;
            controller.logConfigError("amazonprice invalid");
        }
    }

    /**
     * Example: table [{"keyword":"p1","price":"0.50"}], price point "p1". With floor 0.40,
     * amazonPrice becomes 0.5, which is not below the floor, so the keywords are returned and
     * cleared. With floor 0.60, null is returned and the bid is kept, so a later call with a lower
     * floor can still use it.
     */
    String getAmazonKeywords(double floor)
    {
        int i;
        JSONObject jobj;

        if (amazonKeywordsPrices == null)
        {
            return null;
        }

        // Both values are null until a bid succeeds and again after the keywords are handed out.
        if (amazonKeywords == null || amazonPricePoint == null)
        {
            return null;
        }

        try {

            for (i = 0; i < amazonKeywordsPrices.length(); i++) {
                jobj = amazonKeywordsPrices.getJSONObject(i);
                String s = jobj.getString("keyword");
                if (s != null) {
                    if (amazonPricePoint.equals(s)) {
                        s = jobj.getString("price");
                        // A non-numeric price throws here; the catch logs it and keeps the bid.
                        amazonPrice = Double.parseDouble(s);

                        if (amazonPrice < floor) {
                            return null;
                        }

                        String looseKeywords;
                        looseKeywords = amazonKeywords;
                        amazonKeywords = null;
                        return looseKeywords;
                    }
                }
            }

            // Reached when no table keyword equals the price point. The bid can't be priced, so it
            // is dropped, which frees requestAmazonBid to fetch the next one.
            controller.logCriticalError("No keyword match in amazonprices: " + amazonKeywords, null);
            amazonKeywords = null;
        }
        catch (Throwable ex) {
            controller.logCriticalError("exception findAmazonPrice", ex);
        }

        return null;
        }
}
