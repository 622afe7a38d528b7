/*
 * Records bid details from ad responses, keyed by ad unit id, so they can be fetched once later.
 * trackResponse does nothing unless the static TrackMoPub flag is set. It reads the ad unit id
 * from the click tracking URL, marks VAST video, and fills the bid fields through parse.
 * getResponse returns an entry and removes it, so each entry is handed out at most once; a newer
 * response for the same unit replaces one that was never fetched.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.internal.AdResponse;

import java.net.URLDecoder;
import java.util.HashMap;

public class MWAdTrackMoPub {
    public static boolean TrackMoPub;

    private static HashMap<String, MWMoPubAdInfo> info;

    public static void trackResponse(AdResponse response) {
        try {
            if (!TrackMoPub)
                return;
            if (response == null)
                return;
            String adunit = null;


            if (response.getClickTrackingUrl()!=null) {
                // The id is read from the raw URL; without a click tracking URL nothing is
                // recorded.
                adunit = getValue(response.getClickTrackingUrl(), "ad_unit_id");
            }

            if (adunit == null)
                return;
            MWMoPubAdInfo adi = new MWMoPubAdInfo(adunit);

            String body = response.getResponse();
            if (body != null) {
                // Either the raw or the HTML-escaped opening tag in the body marks the ad as VAST.
                // Otherwise the response's own ad type is used.
                if (body.indexOf("<VAST") != -1 || body.indexOf("&lt;VAST") != -1) {
                    adi.adType = "vast";
                }
            }
            if (response.getVASTVideoPlayer())
                adi.adType = "vast";
            if (info == null)
                info = new HashMap<String, MWMoPubAdInfo>();
            if (adi.adType == null)
                adi.adType = response.getAdType();

            // The click tracking URL is preferred, with the impression URL as the fallback.
            String trackingUrl = response.getClickTrackingUrl();
            if (trackingUrl == null)
                trackingUrl = response.getImpressionTrackingUrl();
            if (trackingUrl != null)
                parse(trackingUrl, adi);
            info.put(adi.adUnit, adi);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the text after "tag=" up to the next "&" or the end of the string. Example: for
     * "x?ad_unit_id=abc&y=1" with tag "ad_unit_id", s is 11 and the result is "abc". Without
     * "ad_unit_id=" in the URL it returns null.
     */
    public static String getValue(String url, String tag) {
        int s = tag.length() + 1;
        int index = url.indexOf(tag + "=");
        if (index < 0)
            return null;
        int e = url.indexOf("&", index);
        if (e < 0)
            return url.substring(index+s);
        return url.substring(index+s, e);
    }

    public static void parse(String url, MWMoPubAdInfo adi ) {
        try {
            String decoded = URLDecoder.decode(url, "UTF-8");

            adi.adDomain = getValue(decoded,"ad_domain");
            adi.bidderName = getValue(decoded,"bidder_name");
            adi.bidPrice = getValue(decoded, "bid_price");
            adi.chargePrice = getValue(decoded, "charge_price");
            adi.createiveID = getValue(decoded, "creative_id");

            // Price strings longer than 15 characters are discarded rather than stored.
            if (adi.bidPrice != null && adi.bidPrice.length() > 15)
                adi.bidPrice = null;
            if (adi.chargePrice != null && adi.chargePrice.length() > 15)
                adi.chargePrice = null;
        }catch (Throwable t) {
        }
    }

    public static MWMoPubAdInfo getResponse(String adUnit) {
        try {
            if (info == null)
                return null;
            MWMoPubAdInfo mw = info.get(adUnit);
            if (mw != null)
                deleteResponse(adUnit);
            return mw;
        } catch (Throwable t) {
        }
        return null;
    }

    public static void deleteResponse(String adUnit) {
        try {
            if (info == null)
                return;
            info.remove(adUnit);
        } catch (Throwable t) {
        }
    }
}
