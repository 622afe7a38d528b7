// Stand-in for the Google Mobile Ads SDK's AdSize (not the real SDK): the two banner sizes the
// callers pick from, as plain constants.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();

	private AdSize() {}
}
