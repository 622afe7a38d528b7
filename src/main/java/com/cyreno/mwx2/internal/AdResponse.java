package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * What an ad request brought back: the creative or bid payload with its trackers and settings,
 * or, for a failed request, the error code and the URL that was asked.
 */
public interface AdResponse {
    String getUrl();

    String getResponse();

    MWXErrorCode getErrorCode();

    String getClickTrackingUrl();

    String getImpressionTrackingUrl();

    String getMWX2FailUrl();

    long getMWX2AdTimeout();

    String getMWXNativeBrowserClick();

    boolean getMWX2EnableOMViewability();

    /**
     * In DefaultRequestHandler these come from the X-Adtype and X-Custom-Event-Class-Name headers.
     */
    boolean isGoogleAd();

    boolean isVungleAd();

    boolean isFANAd();

    String getPlacement();
}
