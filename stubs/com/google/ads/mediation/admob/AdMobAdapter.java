// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (not the real SDK): only used as the key
// under which network extras are added to a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
	private AdMobAdapter() {}
}
