/*
 * Holds one parsed ad response as mutable fields that the loader fills through setters and the
 * banner later reads. Most accessors simply store and return values. A few setters parse or
 * normalize their input instead: the timeout is converted to milliseconds with per-type defaults,
 * reward and custom data are read from JSON, the browser-click value defaults to "0", and enabling
 * viewability triggers a script download.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONObject;

public final class DefaultAdResponse implements AdResponse {
    /**
     * Used when the timeout header is missing, invalid, zero or negative.
     */
    private static final long DEFAULT_AD_TIMEOUT_BANNER = 25000; // Value in milliseconds
    private static final long DEFAULT_AD_TIMEOUT = 55000; // Value in milliseconds
	private String url;
	private String response;
	private String clickTrackingUrl;
	private String impressionTrackingUrl;
	private String mwx2TrackerUrl;
	private String mwx2FailUrl;
    private String adType;
	private Throwable exception;
	private MWXErrorCode errorCode;
	private long mwx2AdTimeout;
	private boolean preCacheRequired;
	private boolean vastVideoPlayer;
	private boolean fanAd;
	private boolean unityAd;
	private boolean vungleAd;
	private boolean googleAd;
	private boolean rewardedVideo;
	private String rewardedCurrencyType;
	private String rewardedCurrencyAmount;
	private boolean omEnabled;
	private String omVendorValues;
	private String mwxNativeBrowserClick;
	private String creativeId;
	private String placement;
	/**
	 * Separate from omEnabled: only this flag is checked by Banner.onLoaded before it starts a
	 * measurement session.
	 */
	private boolean MWX2EnableOMViewability;
	private String mwx2OMVendorValues;

	public String getResponse() {
		return response;
	}

	public void setResponse(final String response) {
		this.response = response;
	}

	public String getClickTrackingUrl() {
		return clickTrackingUrl;
	}

	public void setClickTrackingUrl(final String clickTrackingUrl) {
		this.clickTrackingUrl = clickTrackingUrl;
	}

	public String getImpressionTrackingUrl() {
		return impressionTrackingUrl;
	}

	public void setImpressionTrackingUrl(final String impressionTrackingUrl) {
		this.impressionTrackingUrl = impressionTrackingUrl;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(final Throwable exception) {
		this.exception = exception;
	}

	public MWXErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final MWXErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getMWX2TrackerUrl() {
		return mwx2TrackerUrl;
	}

	public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
		this.mwx2TrackerUrl = mwx2TrackerUrl;
	}

	public String getMWX2FailUrl() {
		return mwx2FailUrl;
	}

	public void setMWX2FailUrl(String mwx2FailURL) {
		this.mwx2FailUrl = mwx2FailURL;
	}

	public long getMWX2AdTimeout() {
		return mwx2AdTimeout;
	}

    public void setMWX2AdTimeout(String mwx2AdTimeout, MWXContextualParamsUtil.AdType adType) {
        try {
            // For example, "30" gives 30000 ms and "5000" stays 5000 ms. "0", "-1" or a value that
            // fails to parse gives 25000 for a banner and 55000 for other types.
            this.mwx2AdTimeout = Long.parseLong(mwx2AdTimeout);
            if (this.mwx2AdTimeout > 0 && this.mwx2AdTimeout < 1000) { // small values are taken as seconds
                this.mwx2AdTimeout *= 1000;
            } else if (this.mwx2AdTimeout <= 0) {
                if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER) {
                    this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
                } else
                    this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
            }
        } catch (NumberFormatException e) {
            if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER) {
                this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
            } else
                this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
        }
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

	public boolean getPrecacheRequired() {
		return preCacheRequired;
	}

	public void setPrecacheRequired(boolean preCacheRequired) {
		this.preCacheRequired = preCacheRequired;
	}

	public boolean getVASTVideoPlayer() {
		return vastVideoPlayer;
	}

	public void setVASTVideoPlayer(boolean vastVideoPlayer) {
		this.vastVideoPlayer = vastVideoPlayer;
	}

	public boolean isFANAd() {
		return fanAd;
	}

	public void setFANAd(boolean fanAd) {
		this.fanAd = fanAd;
	}

	public boolean isUnityAd() {
		return unityAd;
	}

	public void setUnityAd(boolean unityAd) {
		this.unityAd = unityAd;
	}

	public boolean isVungleAd() {
		return vungleAd;
	}

	public void setVungleAd(boolean vungleAd) {
		this.vungleAd = vungleAd;
	}

	public boolean isGoogleAd() {
		return googleAd;
	}

	public void setGoogleAd(boolean googleAd) {
		this.googleAd = googleAd;
	}

	public boolean isRewardedVideo() {
		return rewardedVideo;
	}

	public void setRewardedVideo(boolean rewardedVideo) {
		this.rewardedVideo = rewardedVideo;
	}

	public boolean isOMEnabled() {
		return omEnabled;
	}

	public void setOMEnabled(boolean omEnabled) {
		this.omEnabled = omEnabled;
	}

	public String getOMVendorValues() {
		return omVendorValues;
	}

	public void setOMVendorValues(String omVendorValues) {
		this.omVendorValues = omVendorValues;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public String getCreativeId() {
		return creativeId;
	}

	/**
	 * Reads the first entry of "rewards"; for example,
	 * {"rewards":[{"name":"Coins","amount":"10"}]} gives the type "Coins" and the amount "10".
	 * Empty input leaves earlier values untouched. If "amount" is missing, the type is still set
	 * before the error is logged.
	 */
	public void setRewardedCurrencyData(String rewardedCurrencyData) {
		if (rewardedCurrencyData == null || rewardedCurrencyData.isEmpty())
			return;
		try {
			final JSONObject json = new JSONObject(rewardedCurrencyData);
			final JSONObject reward = json.getJSONArray("rewards").getJSONObject(0);
			rewardedCurrencyType = reward.getString("name");
			rewardedCurrencyAmount = reward.getString("amount");
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	public String getRewardedCurrencyType() {
		return rewardedCurrencyType;
	}

	public String getRewardedCurrencyAmount() {
		return rewardedCurrencyAmount;
	}

	public void setMWXNativeBrowserClick(String mwxNativeBrowserClick) {
		// An absent value becomes "0", so readers always receive a non-null string.
		if(mwxNativeBrowserClick == null || mwxNativeBrowserClick.isEmpty()) {
			this.mwxNativeBrowserClick = "0";
		} else {
			this.mwxNativeBrowserClick = mwxNativeBrowserClick;
		}
	}

	public String getMWXNativeBrowserClick() {
		return mwxNativeBrowserClick;
	}

	/**
	 * Takes "placement_id" from the JSON. Empty input clears the placement, while a parse error
	 * keeps the previous one.
	 */
	public void setCustomData(String customData) {
		if (customData != null  && customData.length() != 0) {
			try {
				JSONObject json = new JSONObject(customData);
				placement = json.getString("placement_id");
			} catch(final Throwable t) {
				t.printStackTrace();
			}
		} else
			placement = null;
	}

	public String getPlacement() {
		return placement;
	}

	public void setMWX2EnableOMViewability(String MWX2EnableOMViewability) {
		// Reset first so that null, or any value other than "1" (in any case), leaves the flag
		// off.
		this.MWX2EnableOMViewability = false;
		try {
			if (MWX2EnableOMViewability != null)
				this.MWX2EnableOMViewability = MWX2EnableOMViewability.equalsIgnoreCase("1");
			// The script is downloaded only when viewability is enabled. Any error is swallowed
			// and leaves the flag as already computed.
			if(this.MWX2EnableOMViewability) {
				// download OM javascript
				MWX2OMManager.downloadJavascript();
			}
		} catch (Throwable t) {}
	}

	public boolean getMWX2EnableOMViewability() {
		return MWX2EnableOMViewability;
	}

	public void setMWX2OMVendorValues(String MWX2OMVendorValues) {
		this.mwx2OMVendorValues = MWX2OMVendorValues;
	}

	public String getMWX2OMVendorValues() {
		return mwx2OMVendorValues;
	}
}
