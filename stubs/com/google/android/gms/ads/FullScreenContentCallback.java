// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (not the real SDK):
// full-screen ad callbacks, empty unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
	public void onAdShowedFullScreenContent() {}

	public void onAdDismissedFullScreenContent() {}

	public void onAdFailedToShowFullScreenContent( AdError error ) {}

	public void onAdClicked() {}
}
