/*
 * Loads one native ad and exposes its parts. loadAd sends a request built from the keywords and
 * asset list, and its response handler parses the JSON into the title, text, call-to-action, click
 * and tracker fields, then starts a background icon download. That download task's onPostExecute
 * calls nativeAdLoaded; a failed request or a missing required field calls nativeAdError instead.
 * The getters, impression, click and privacyClick all read fields set by the response, so callers
 * should wait for nativeAdLoaded before using them. Trackers are fired as background GET requests
 * whose responses are discarded.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Native {
    /**
     * primaryHost stays null until setHostname gets a non-empty value, and is handed to
     * AdRequestUrlBuilder as it is.
     */
    private String unitId, assets, primaryHost;
    private Context context;
    private NativeAdListener nativeAdListener;
    private byte[] iconImage, mainImage, privacyImage;
    /**
     * Each successful parse overwrites these fields, except impTrackerUrl, which changes only when
     * the response carries at least one impression tracker.
     */
    private String title, ctaText, mainText, iconImageUrl, clickUrl, impTrackerUrl, clickTracker, mwxNativeBrowserClick;
    private String keywords;
    private String privacyClickUrl;

    public interface NativeAdListener {
        void nativeAdLoaded();
        void nativeAdError();
    }
    
    public Native(Context _context, String _unitId, NativeAdListener _nativeAdListener) {
        // The application context is stored globally because RequestData reads and writes the
        // stored per-host IDs through it; the given context is kept as well, and click and
        // privacyClick cast it to Activity.
        MWXSettings.context = _context.getApplicationContext();
        context = _context;
        unitId = _unitId;
        // This default list is requested unless setAssets replaces it before loadAd.
        assets = "ctatext,title,iconimage,text";
        nativeAdListener = _nativeAdListener;
    }

    public void setHostname(String _primaryHost) {
        if (_primaryHost != null && _primaryHost.length() > 0) {
            primaryHost = _primaryHost;
            if (!primaryHost.startsWith("http"))
                primaryHost = "https://" + primaryHost;
            if (!primaryHost.endsWith("/m/ad"))
                primaryHost = primaryHost + "/m/ad";
        }
    }

    public void setAssets(String _assets) {
        assets = _assets;
    }

    public void setKeywords(String _keywords) {
        keywords = _keywords;
    }

    public void loadAd() {
        final HashMap<String, Object> params = new HashMap<String, Object>();

        // A null keywords value is still put in the map. The map is then turned into one string by
        // HashMap.toString, in the form {q=..., assets=...}, and passed to the URL builder in that
        // form.
        params.put("q", keywords);
        params.put("assets", this.assets);

        AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, primaryHost, unitId, params.toString());

        // The request runs asynchronously and ends in exactly one of processResponse or
        // processError.
        final DefaultRequestHandler requestHandler = new DefaultRequestHandler(builder, new AdResponseHandler() {
            @Override
            public void processResponse(AdResponse adResponse) {
                try {
                    mwxNativeBrowserClick = adResponse.getMWXNativeBrowserClick();
                    JSONObject responseObj = new JSONObject(adResponse.getResponse());
                    // getString throws when a key is missing, so the absence of any of these
                    // required fields jumps to the outer catch and reports nativeAdError.
                    clickTracker = responseObj.getString("clktracker");
                    clickUrl = responseObj.getString("clk");
                    ctaText = responseObj.getString("ctatext");
                    mainText = responseObj.getString("text");
                    try {
                        // The privacy URL is optional: a missing key is caught here and, like an
                        // empty value, replaced by a fixed default below.
                        privacyClickUrl = responseObj.getString("privacyclkurl");
                    } catch (Throwable t) {
                        privacyClickUrl = null;
                    }
                    if (privacyClickUrl == null || privacyClickUrl.length() == 0)
                        privacyClickUrl = "https://privacy.example/privacy";

                    title = responseObj.getString("title");
                    // Only the first impression tracker is kept. With an empty array,
                    // impTrackerUrl keeps its earlier value, which is null on the first load.
                    JSONArray arr = responseObj.getJSONArray("imptracker");
                    if (arr.length() > 0)
                        impTrackerUrl = arr.getString(0);

                    iconImageUrl = responseObj.getString("iconimage");

                    // Loading counts as finished only once the icon download completes, because
                    // nativeAdLoaded is called from that task's onPostExecute and not from here.
                    DownloadImageTask task = new DownloadImageTask();
                    task.execute(new String[]{iconImageUrl});
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (nativeAdListener != null)
                        nativeAdListener.nativeAdError();
                }
            }

            @Override
            public void processError(AdResponse adResponse) {
                // The error description and the request URL are logged before the listener is
                // told.
                String errorMsg = "processError: " + adResponse.getErrorCode().getDescription() +
                        "\n" + adResponse.getUrl();
                Log.i("MWX2", errorMsg);
                if (nativeAdListener != null)
                    nativeAdListener.nativeAdError();
            }
        }, MWXContextualParamsUtil.AdType.MWX_NATIVE);
        // The shared RequestData singleton supplies the device details for the request.
        requestHandler.execute(RequestData.getInstance(context));
    }


    /**
     * Fires the stored impression tracker on a background task. Until a response with a non-empty
     * imptracker array has arrived, this returns without doing anything.
     */
    public void impression() {
        try {
            if (impTrackerUrl == null)
                return;
            OpenUrlTask openUrlTask = new OpenUrlTask();
            openUrlTask.execute(impTrackerUrl);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Sends one GET to the given URL and discards the response; any failure is only printed.
     */
    private static class OpenUrlTask extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(params[0]);
                httpclient.execute(request);
                httpclient.getConnectionManager().shutdown();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }


    }

    /**
     * Holds the deep link built by the most recent click on a deeplink+ URL.
     */
    MWX2DeepLink deeplink;
    /**
     * The cases are tried in order. A deeplink+ scheme, matched case-insensitively, goes to
     * MWX2DeepLink. The native-browser scheme opens its "url" query parameter with ACTION_VIEW. A
     * response flag of "1", or any scheme other than http or https, goes to the system with
     * ACTION_VIEW. Everything else opens in MWXBrowser.
     */
    public void click() {
        if (clickUrl == null)
            return;
        try {
            Uri uri = Uri.parse(clickUrl);
            if (context != null) {
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+")) {
                    try {
                        deeplink = new MWX2DeepLink(context, uri);
                        deeplink.open();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser")) {
                    // the target url is carried in the "url" query parameter
                    String url = Uri.decode(uri.getQueryParameter("url"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } else if (mwxNativeBrowserClick.equals("1") || (!uri.getScheme().toLowerCase().startsWith("http"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    // The following overridePendingTransition(0, 0) turns off the transition
                    // animation; the cast requires context to be an Activity.
                    MWXBrowser.open(context, Uri.decode(uri.toString()));
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The click tracker fires even when opening the URL threw, because that exception is
        // caught above; it is skipped only when clickUrl is null.
        clickTracker();
    }

    private void clickTracker() {
        try {
            if (clickTracker == null)
                return;
            OpenUrlTask openUrlTask = new OpenUrlTask();
            openUrlTask.execute(clickTracker);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Once a response has been parsed, privacyClickUrl is never null because the handler
     * substitutes a default, so this early return only matters before the first successful load.
     */
    public void privacyClick() {
        if (privacyClickUrl == null)
            return;
        MWXBrowser.open(context, Uri.decode(privacyClickUrl));
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * This is a non-static inner class so it can write iconImage and reach nativeAdListener of its
     * enclosing instance.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Whatever format the server sends is decoded and re-encoded as PNG, so iconImage
                // holds PNG bytes; PNG is lossless and ignores the quality value of 100.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                iconImage = bos.toByteArray();
                // Recycling frees the pixel memory once the bytes have been copied out.
                bitmap.recycle();
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            try {
                if (nativeAdListener != null)
                    nativeAdListener.nativeAdLoaded();
                Log.i("MWX2", "DownloadImageTask: " + iconImage.length);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * This returns null until an icon download has succeeded.
     */
    public byte[] getIconImage() {
        return iconImage;
    }

    public byte[] getMainImage() {
        return mainImage;
    }

    public String getMainText() {
        return mainText;
    }

    public String getTitleText() {
        return title;
    }

    public String getCallToActionText() {
        return ctaText;
    }

    /**
     * The bundled drawable is re-encoded as PNG on every call. The result is also stored in
     * privacyImage, but each call produces a new array.
     */
    public byte[] getPrivacyImage() {
        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.mpdaa_icon)).getBitmap();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        privacyImage = bos.toByteArray();
        return privacyImage;
    }

    public void displayFinished() {
    }
}
