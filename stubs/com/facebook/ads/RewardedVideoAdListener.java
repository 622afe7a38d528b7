// Stand-in for the Facebook Audience Network SDK's RewardedVideoAdListener interface (not the real SDK): adds the completion (reward) and close callbacks.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener
{
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
