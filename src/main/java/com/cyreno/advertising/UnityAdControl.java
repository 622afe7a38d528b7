/*
 * Bridges the ad controller to a Unity game. The constructor stores the game's activity
 * statically, registers itself as the single instance and turns on Unity mode. Each callback then
 * forwards an event as a string message to the script on gameObject. Only the MWID, the rewarding
 * network name and the offerwall credits carry data; the other messages send an empty string.
 */
package com.cyreno.advertising;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * What the Unity game creates through Unity's Java bridge: the facade over the ad controller for
 * the game's activity, answering the game through UnityPlayer.UnitySendMessage.
 */
public class UnityAdControl extends AdControl2 implements MWActivity
{
	/** The game object whose script receives the messages. */
	public static String gameObject = "AdControl";
	public static Activity activity;
	public static UnityAdControl instance;

	public UnityAdControl( Activity act, String paramsName, boolean COPPA, boolean enableFAN, String unityMediationVersion )
	{
		// remember runs before super, so activity is already stored when the base constructor
		// receives the MWActivity. That object forwards onMWIDReceived to instance, which is only
		// assigned after super returns.
		super( remember( act ), paramsName, null, COPPA, enableFAN );
		instance = this;
		setUnity( true, unityMediationVersion );
	}

	private static MWActivity remember( Activity act )
	{
		activity = act;
		return new MWActivity() {
			public Activity getActivity() { return activity; }
			public void onMWIDReceived( String mwxid ) { instance.onMWIDReceived( mwxid ); }
		};
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void onMWIDReceived( String mwxid )
	{
		UnityPlayer.UnitySendMessage( gameObject, "OnMWIDReceived", mwxid );
	}

	public void onBannerLoaded()
	{
		UnityPlayer.UnitySendMessage( gameObject, "OnBannerLoaded", "" );
	}

	public void onBannerFailed()
	{
		UnityPlayer.UnitySendMessage( gameObject, "OnBannerFailed", "" );
	}

	public void onRewarded()
	{
		// A null network name is sent as an empty string.
		UnityPlayer.UnitySendMessage( gameObject, "OnRewardedAdCompleted", getLastRewardedAdNetworkName() == null ? "" : getLastRewardedAdNetworkName() );
	}

	public void onAdDismissed()
	{
		UnityPlayer.UnitySendMessage( gameObject, "OnAdDismissed", "" );
	}

	public void onOfferwallCredits( int credits, int totalCredits )
	{
		// Both counts go in one comma-separated message; for example, 5 credits out of 20 are sent
		// as "5,20".
		UnityPlayer.UnitySendMessage( gameObject, "OnOfferwallCredits", credits + "," + totalCredits );
	}
}
