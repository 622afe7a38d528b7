// Stand-in for the Unity Ads SDK's IUnityAdsLoadListener interface (not the real SDK): load outcome of a placement.
package com.unity3d.ads;

public interface IUnityAdsLoadListener
{
    void onUnityAdsAdLoaded( String placementId );

    void onUnityAdsFailedToLoad( String placementId, UnityAds.UnityAdsLoadError error, String message );
}
