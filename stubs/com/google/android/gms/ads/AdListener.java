// Stand-in for the Google Mobile Ads SDK's AdListener (not the real SDK): banner callbacks, empty
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}

	public void onAdFailedToLoad( LoadAdError error ) {}

	public void onAdOpened() {}

	public void onAdClosed() {}

	public void onAdClicked() {}
}
