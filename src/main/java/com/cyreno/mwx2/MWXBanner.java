/*
 * Declares the public banner view: a FrameLayout whose loading, precaching, refresh, hostname,
 * listener and clearing behaviour is abstract, with static getBanner factories that all end in
 * Banner.getBanner. The concrete setters only store Google and Vungle values in protected fields
 * for subclasses; nothing here checks them or triggers a load.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

public abstract class MWXBanner extends FrameLayout {

	/**
	 * Public and never assigned in this class, so they hold null and 0 until other code sets them.
	 */
	public Activity activity;
	public int width;
	public int height;

	/**
	 * Network values stored as given by the setters below; each is null until set, and
	 * googleHybrid starts false.
	 */
	protected String googleToken;
	protected String googlePlacement;
	protected boolean googleHybrid;
	protected String vungleToken;
	protected String vungleAppID;
	protected String vunglePlacement;

	public abstract void loadAd();

	public abstract void loadAd(Map<String, String> targetingValues);

	public abstract void loadAdPayload(String content);

	public abstract void setAutoRefreshInterval(final int autoRefreshInterval);

	public abstract void setHostname(String hostname);

	public abstract void setListener(MWXBannerListener listener);

	public abstract void precacheAd();

	public abstract void precacheLoad();

	public abstract AdResponse getAdResponse();

	public abstract void allowClicks();

	public abstract void clearBanner();

	public static MWXBanner getBanner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> targetingValues) {
		return Banner.getBanner(context, adUnitId, autoRefreshInterval, targetingValues);
	}

	/**
	 * Only the group's context is used; the returned banner is not added to viewGroup, so
	 * attaching it is left to the caller.
	 */
	public static MWXBanner getBanner(ViewGroup viewGroup, String adUnitId, int autoRefreshInterval, Map<String, String> targetingValues) {
		Context context = viewGroup.getContext();
		return Banner.getBanner(context, adUnitId, autoRefreshInterval, targetingValues);
	}

	/**
	 * The shorter overloads pass null targeting values through to the four-argument form.
	 */
	public static MWXBanner getBanner(Context context, String adUnitId, int autoRefreshInterval) {
		return getBanner(context, adUnitId, autoRefreshInterval, null);
	}

	public static MWXBanner getBanner(ViewGroup viewGroup, String adUnitId, int autoRefreshInterval) {
		return getBanner(viewGroup, adUnitId, autoRefreshInterval, null);
	}

	/**
	 * Stores the Vungle token, not a placement id.
	 */
	public void setVungleToken(String token) {
		this.vungleToken = token;
	}

	public void setVungleAppID(String appID) {
		this.vungleAppID = appID;
	}

	public void setVunglePlacement(String placementID) {
		this.vunglePlacement = placementID;
	}

	/**
	 * Stores the Google token, not a placement id.
	 */
	public void setGoogleToken(String token) {
		this.googleToken = token;
	}

	public void setGooglePlacement(String placementID) {
		this.googlePlacement = placementID;
	}

	public void setGoogleHybrid(boolean hybrid) {
		this.googleHybrid = hybrid;
	}

	/**
	 * Constructors only forward to FrameLayout, so the ad fields keep their defaults until the
	 * setters run.
	 */
	public MWXBanner(Context context) {
		super(context);
	}

	public MWXBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MWXBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MWXBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
