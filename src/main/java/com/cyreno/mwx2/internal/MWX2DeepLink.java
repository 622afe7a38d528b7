package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

/**
 * A "deeplink+://navigate?primaryUrl=...&primaryTrackingUrl=...&fallbackUrl=...&fallbackTrackingUrl=..."
 * click: the primary (app) URL is opened when an app takes it, else the fallback URL, and the
 * tracking URLs of the one that opened are fired. Each tracking parameter may repeat.
 */
public class MWX2DeepLink {
    private final Context context;
    private final Uri uri;

    public MWX2DeepLink(final Context context, final Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Returns false when neither URL could be opened.
     */
    public boolean open() {
        final String primaryUrl = uri.getQueryParameter("primaryUrl");
        // The primary URL always goes to another app, never to MWXBrowser, even when it is http.
        // On success only the primary trackers fire.
        if (primaryUrl != null && IntentUtil.openExternal(context, Uri.parse(primaryUrl))) {
            track("primaryTrackingUrl");
            return true;
        }
        final String fallbackUrl = uri.getQueryParameter("fallbackUrl");
        if (fallbackUrl == null)
            return false;
        // An http fallback counts as opened as soon as MWXBrowser is asked. Any other scheme needs
        // an app to take it, else nothing is tracked.
        if (IntentUtil.isHttpUrl(fallbackUrl))
            MWXBrowser.open(context, fallbackUrl);
        else if (!IntentUtil.openExternal(context, Uri.parse(fallbackUrl)))
            return false;
        track("fallbackTrackingUrl");
        return true;
    }

    private void track(final String parameter) {
        // One request per value, since the parameter may repeat; with none, nothing is sent. A
        // failed request is only logged.
        for (final String trackingUrl : uri.getQueryParameters(parameter)) {
            TrackerRequestHandler.track(trackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log deeplink tracker %s", trackingUrl));
                }
            });
        }
    }
}
