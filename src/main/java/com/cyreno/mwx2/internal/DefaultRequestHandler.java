/*
 * Each execute call builds the request URL off the main thread from the URL builder plus the
 * contextual parameters for adType. It then posts the bidder-token JSON through httpPost and hands
 * the resulting DefaultAdResponse to responseHandler. A response with no error code counts as an
 * ad, and any error code set along the way routes it to processError. The setters only store
 * values that are read when the body is built, so they must be called before execute for that
 * request to carry them.
 */
package com.cyreno.mwx2.internal;

import android.net.Uri;
import android.os.AsyncTask;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an ad request to the ad server in the background and hands the parsed response, or the
 * failure, to the response handler on the main thread. The bidder tokens, when set, travel in
 * the JSON body, so the server can answer with a bid for one of those networks.
 */
public class DefaultRequestHandler {
    private final AdRequestUrlBuilder urlBuilder;
    private final AdResponseHandler responseHandler;
    private final MWXContextualParamsUtil.AdType adType;
    /**
     * Each bidder's fields go into the body only when its token is non-null; the app id and
     * placement are sent as stored, and org.json drops a key whose value is null.
     */
    private String vungleToken, vungleAppID, vunglePlacement;
    private String googleToken, googlePlacement;
    /**
     * Sent as the Google "hybrid" flag, and false unless it is set.
     */
    private boolean googleHybrid;

    public DefaultRequestHandler(final AdRequestUrlBuilder urlBuilder, final AdResponseHandler responseHandler, final MWXContextualParamsUtil.AdType adType) {
        this.urlBuilder = urlBuilder;
        this.responseHandler = responseHandler;
        this.adType = adType;
    }

    public void setVungleToken(final String vungleToken) {
        this.vungleToken = vungleToken;
    }

    public void setVungleAppID(final String vungleAppID) {
        this.vungleAppID = vungleAppID;
    }

    public void setVunglePlacement(final String vunglePlacement) {
        this.vunglePlacement = vunglePlacement;
    }

    public void setGoogleToken(final String googleToken) {
        this.googleToken = googleToken;
    }

    public void setGooglePlacement(final String googlePlacement) {
        this.googlePlacement = googlePlacement;
    }

    public void setGoogleHybrid(final boolean googleHybrid) {
        this.googleHybrid = googleHybrid;
    }

    /**
     * Builds the URL and makes the request on the thread pool; the handler is called on the main
     * thread, processResponse for an ad and processError for anything else.
     */
    public void execute(final RequestData requestData) {
        new AsyncTask<Void, Void, DefaultAdResponse>() {
            @Override
            protected DefaultAdResponse doInBackground(final Void... voids) {
                final String url;
                try {
                    // URL building runs inside doInBackground, so any failure here becomes an
                    // INTERNAL_ERROR response instead of escaping the task.
                    final Uri.Builder builder = urlBuilder.getAdRequestUri();
                    MWXContextualParamsUtil.addParams(builder, adType);
                    url = builder.build().toString();
                } catch (final Throwable t) {
                    t.printStackTrace();
                    final DefaultAdResponse adResponse = new DefaultAdResponse();
                    adResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
                    adResponse.setException(t);
                    return adResponse;
                }
                // httpPost catches every Throwable itself, so the task returns a response on every
                // path.
                return httpPost(requestData, url);
            }

            @Override
            protected void onPostExecute(final DefaultAdResponse adResponse) {
                // Without a handler the result is dropped.
                if (responseHandler == null)
                    return;
                // The error code alone decides the route; for example, a 200 with an empty body
                // gets NO_FILL and goes to processError.
                if (adResponse.getErrorCode() == null)
                    responseHandler.processResponse(adResponse);
                else
                    responseHandler.processError(adResponse);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes the request on the calling thread. A 204, an "X-Adtype: clear" header or an empty body
     * is NO_FILL; another status or an I/O failure is SERVER_ERROR. Missing headers read as "".
     */
    public DefaultAdResponse httpPost(final RequestData requestData, final String url) {
        final DefaultAdResponse adResponse = new DefaultAdResponse();
        adResponse.setUrl(url);
        HttpURLConnection connection = null;
        try {
            connection = HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            final OutputStream out = connection.getOutputStream();
            // The body is always a JSON object, and it is "{}" when no token is set.
            out.write(getBidderTokens().toString().getBytes("UTF-8"));
            out.close();

            final int status = connection.getResponseCode();
            // A 204 is checked before the 2xx range test, so it counts as NO_FILL rather than
            // success.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return adResponse;
            }
            // For example, a 404 or 500 returns SERVER_ERROR at once, without reading the body or
            // the headers.
            if (status < 200 || status >= 300) {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
                return adResponse;
            }
            // Because header() turns a missing header into "", the equals and equalsIgnoreCase
            // calls below never run on null.
            final String body = read(connection.getInputStream());
            final String type = header(connection, "X-Adtype");
            adResponse.setResponse(body);
            adResponse.setAdType(type);
            adResponse.setClickTrackingUrl(header(connection, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(header(connection, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(header(connection, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(header(connection, "X-Failurl"));
            adResponse.setMWX2AdTimeout(header(connection, "X-AdTimeout"), adType);
            adResponse.setMWXNativeBrowserClick(header(connection, "MWX-Native-Browser-Click"));
            // The same FAN class names Banner.loadAdPayload accepts; Google and Vungle bids come
            // as their own ad types.
            final String customEventClass = header(connection, "X-Custom-Event-Class-Name");
            if (customEventClass.equals("com.cyreno.mwx.FacebookInterstitial") ||
                    customEventClass.equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(header(connection, "X-Custom-Event-Class-Data"));
            }
            // Compared ignoring case, so "Google" or "VUNGLE" also match.
            adResponse.setGoogleAd(type.equalsIgnoreCase("google"));
            adResponse.setVungleAd(type.equalsIgnoreCase("vungle"));
            adResponse.setCreativeId(header(connection, "X-CreativeId"));
            adResponse.setRewardedCurrencyData(header(connection, "x-rewarded-currencies"));
            final String omEnabled = header(connection, "X-MWX-Enable-Om-Viewability");
            // Only exactly "1" turns OM on; the raw header value is stored as well.
            adResponse.setOMEnabled(omEnabled.equals("1"));
            adResponse.setMWX2EnableOMViewability(omEnabled);
            final String omVendorValues = header(connection, "X-MWX-Om-Vendor-Values");
            adResponse.setOMVendorValues(omVendorValues);
            adResponse.setMWX2OMVendorValues(omVendorValues);
            adResponse.setPrecacheRequired(header(connection, "X-Precacherequired").equals("1"));
            // Checked last, so a no-fill response still carries every header field read above.
            if (type.equalsIgnoreCase("clear") || body.isEmpty())
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
        } catch (final Throwable t) {
            // Any throwable, including a JSON error while building the token body, ends as
            // SERVER_ERROR with the exception kept on the response.
            adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            adResponse.setException(t);
        } finally {
            // The connection is released on every path, including the early returns for 204 and
            // non-2xx statuses.
            if (connection != null)
                connection.disconnect();
        }
        return adResponse;
    }

    private JSONObject getBidderTokens() throws JSONException {
        final JSONObject tokens = new JSONObject();
        // With both tokens set, the body looks like
        // {"google":{"token":…,"placement":…,"hybrid":false},"vungle":{"token":…,"appid":…,"placement":…}}.
        if (googleToken != null)
            tokens.put("google", new JSONObject().put("token", googleToken).put("placement", googlePlacement).put("hybrid", googleHybrid));
        if (vungleToken != null)
            tokens.put("vungle", new JSONObject().put("token", vungleToken).put("appid", vungleAppID).put("placement", vunglePlacement));
        return tokens;
    }

    private static String header(final HttpURLConnection connection, final String name) {
        final String value = connection.getHeaderField(name);
        return value == null ? "" : value;
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until the stream ends, then decodes the whole body at once, so
            // a UTF-8 character split across two chunks still decodes intact.
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
