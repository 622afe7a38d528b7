package com.cyreno.advertising;

import android.app.Activity;

import com.cyreno.mwx2.internal.Native;

/**
 * One native ad request from the game: the tier fills activity, the native source fills
 * nativeAdMWX2 and calls nativeAdLoaded, or sets error and calls nativeAdError. The game overrides
 * the two callbacks.
 */
public class ACNativeAdRequest
{
	public Activity activity;
	public boolean error;
	public Native nativeAdMWX2;

	/**
	 * Both callbacks do nothing here; only the game's subclass gives them behaviour.
	 */
	public void nativeAdLoaded()
	{
	}

	public void nativeAdError()
	{
	}
}
