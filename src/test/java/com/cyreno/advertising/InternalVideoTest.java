package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The internal video ad the controller starts when no network has an interstitial, and on displayInternalRewardedAd. */
@RunWith( RobolectricTestRunner.class )
public class InternalVideoTest
{
	@Rule
	public final GameHarness game = new GameHarness();

	/**
	 * Both keep an encoded %2F beside the id's %s; the intent carries them as given.
	 */
	static final String IMP = "/impression?id=%s&from=a%2Fb", KOCHAVA = "/kochava?device_id=%s&from=a%2Fb";

	static void await( BooleanSupplier done ) throws Exception
	{
		// At most 50 rounds of 200 ms (10 s of looper time); the callers assert after it.
		for ( int i = 0; i < 50 && !done.getAsBoolean(); i++ )
			GameHarness.pump( 200 );
	}

	/** The game started with the internal links on the server, the creative given and no interstitial tiers. */
	UnityAdControl start( String creative ) throws Exception
	{
		JSONObject params = game.bundledParams();
		// links with percent-encoded characters besides the id's %s
		params.getJSONObject( "Params" ).put( "InternalCreative", creative ).put( "InternalImpURL", game.server.url( IMP ) )
				.put( "InternalKochavaURL", game.server.url( KOCHAVA ) );
		// Removing 1 before 0 keeps the indices right.
		params.getJSONArray( "Tiers" ).remove( 1 ); // "bidding"
		params.getJSONArray( "Tiers" ).remove( 0 ); // "main"
		UnityAdControl ads = game.start( params, "adparams.json" );
		// The internal ad is ready once its URL is set.
		await( () -> ads.getCurrentInternalURL() != null );
		return ads;
	}

	@Test
	public void internalVideoShowsWhenNoNetworkHasAnAd() throws Exception
	{
		UnityAdControl ads = start( "mwinternal" );
		assertTrue( ads.displayAd( "menu" ) );
		Intent intent = shadowOf( game.activity ).getNextStartedActivity();
		assertEquals( MWInternalVideoActivity.class.getName(), intent.getComponent().getClassName() );
		assertEquals( "mwinternal", intent.getStringExtra( "creative" ) );
		assertEquals( game.server.url( "/click" ), intent.getStringExtra( "clickurl" ) );
		assertEquals( game.server.url( KOCHAVA ), intent.getStringExtra( "kochavaurl" ) );
		assertEquals( game.server.url( IMP ), intent.getStringExtra( "impurl" ) );
		assertTrue( ads.getInternalAdShowing() );

		ActivityController<MWInternalVideoActivity> video = Robolectric.buildActivity( MWInternalVideoActivity.class, intent ).setup();
		// The impression is posted once, when the video activity starts.
		await( () -> game.server.hits( "/impression" ) == 1 );
		assertEquals( 1, game.server.hits( "/impression" ) );
		// the video plays to its end, then the player taps it: a browser opens the click URL
		VideoView view = (VideoView) ( (ViewGroup) ( (ViewGroup) video.get().findViewById( android.R.id.content ) ).getChildAt( 0 ) ).getChildAt( 0 );
		shadowOf( view ).getOnCompletionListener().onCompletion( null );
		Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( game.server.url( "/click" ) ) );
		// So the view intent resolves under Robolectric.
		shadowOf( game.activity.getPackageManager() ).addResolveInfoForIntent( browse, new ResolveInfo() );
		view.performClick();
		assertEquals( browse.getData(), shadowOf( video.get() ).getNextStartedActivity().getData() );
		await( () -> game.server.hits( "/kochava" ) == 1 );
		assertEquals( 1, game.server.hits( "/kochava" ) );
		// back from the browser the ad closes, and the game hears of it once
		video.pause().resume();
		assertTrue( video.get().isFinishing() );
		video.destroy();
		assertFalse( ads.getInternalAdShowing() );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
		// a rewarded one with no click URL still counts the player's tap as a click
		assertTrue( ads.displayInternalRewardedAd() );
		intent = shadowOf( game.activity ).getNextStartedActivity();
		// Removed so the activity starts with no click URL.
		intent.removeExtra( "clickurl" );
		video = Robolectric.buildActivity( MWInternalVideoActivity.class, intent ).setup();
		view = (VideoView) ( (ViewGroup) ( (ViewGroup) video.get().findViewById( android.R.id.content ) ).getChildAt( 0 ) ).getChildAt( 0 );
		shadowOf( view ).getOnCompletionListener().onCompletion( null );
		view.performClick();
		assertTrue( ads.getController().getLastRewardedAdClicked() );
	}

	@Test
	public void creativeNotInTheAssetsDismissesAtOnce() throws Exception
	{
		// No asset has this name.
		UnityAdControl ads = start( "nothing" );
		assertTrue( ads.displayInternalRewardedAd() );
		Intent intent = shadowOf( game.activity ).getNextStartedActivity();
		assertTrue( Robolectric.buildActivity( MWInternalVideoActivity.class, intent ).setup().get().isFinishing() );
		assertFalse( ads.getInternalAdShowing() );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
	}
}
