// Stand-in for the Google Mobile Ads SDK's RewardItem (not the real SDK): handed to the reward
// listener; the callers read nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem
{
}
