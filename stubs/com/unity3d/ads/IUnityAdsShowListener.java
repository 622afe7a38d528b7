// Stand-in for the Unity Ads SDK's IUnityAdsShowListener interface (not the real SDK): show callbacks of a placement.
package com.unity3d.ads;

public interface IUnityAdsShowListener
{
    void onUnityAdsShowFailure( String placementId, UnityAds.UnityAdsShowError error, String message );

    void onUnityAdsShowStart( String placementId );

    void onUnityAdsShowClick( String placementId );

    void onUnityAdsShowComplete( String placementId, UnityAds.UnityAdsShowCompletionState state );
}
