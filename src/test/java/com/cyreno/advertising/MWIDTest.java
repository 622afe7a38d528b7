/*
 * Checks how the MWX id is obtained on a device whose manufacturer is set to Amazon. The
 * controller reads the advertising id and the limit-ad-tracking flag from Settings.Secure, then
 * either posts them to the harness server's /api/mw-id or makes a random id offline. setUp clears
 * the process-wide stored ids so each test begins without one. received waits for the n-th
 * OnMWIDReceived message and returns the newest one's text. The third test shows that an id made
 * offline is posted once a connection returns, and is then reused without further posts.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.RequestData;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The MWX id on an Amazon device (no Google Play services under Robolectric), as the controller starts it. */
@RunWith( RobolectricTestRunner.class )
public class MWIDTest
{
	@Rule
	public final GameHarness game = new GameHarness();
	ContentResolver cr;

	@Before
	public void setUp() throws Exception
	{
		// the stored ids are process-wide: each test starts as a fresh install
		( (Map<?, ?>) GameHarness.recorded( RequestData.class, "MWXIDs" ) ).clear();
		MWXSettings.context = null;
		// This must be set before game.start, and the tests call game.start only after setUp.
		ShadowBuild.setManufacturer( "Amazon" );
		cr = game.activity.getContentResolver();
	}

	/** Waits for the n-th id the game gets and returns it. */
	static String received( int n ) throws Exception
	{
		// Waits up to 100 rounds of 200 ms, about 20 s of looper time, then asserts that exactly n
		// messages arrived, so an extra message fails as well.
		for ( int i = 0; i < 100 && GameHarness.messages( "OnMWIDReceived" ) < n; i++ )
			GameHarness.pump( 200 );
		assertEquals( n, GameHarness.messages( "OnMWIDReceived" ) );
		// The loop keeps overwriting id, so the last matching message wins, which is the n-th one
		// after the assertion above.
		String id = null;
		synchronized ( UnityPlayer.sent ) {
			for ( String[] m : UnityPlayer.sent )
				if ( m[ 1 ].equals( "OnMWIDReceived" ) )
					id = m[ 2 ];
		}
		return id;
	}

	@Test
	public void amazonIdIsPostedStoredAndSentToTheGame() throws Exception
	{
		Settings.Secure.putString( cr, "advertising_id", "amazon-ad-id" );
		Settings.Secure.putInt( cr, "limit_ad_tracking", 0 );
		UnityAdControl ads = game.start();
		String id = received( 1 );
		assertEquals( 1, game.server.hits( "/api/mw-id" ) );
		// nameUUIDFromBytes gives a name-based version 3 UUID of these exact bytes, so any change
		// to key order or spacing in the posted body changes the expected id.
		String posted = "[{\"identifierValue\":\"amazon-ad-id\",\"identifierType\":\"AAID\"}]";
		assertEquals( UUID.nameUUIDFromBytes( posted.getBytes( StandardCharsets.UTF_8 ) ).toString(), id ); // the server's id for it
		assertEquals( id, ads.getMWXGlobalID() );
		assertFalse( ads.getController().limitAdTrackingSet );
	}

	@Test
	public void limitAdTrackingWithoutAnIdGetsAnOfflineId() throws Exception
	{
		Settings.Secure.putInt( cr, "limit_ad_tracking", 1 );
		UnityAdControl ads = game.start();
		String id = received( 1 );
		assertTrue( ads.getController().limitAdTrackingSet );
		// When limit-ad-tracking is set and there is no advertising id, nothing is posted and the
		// id is a random version 4 UUID.
		assertEquals( 0, game.server.hits( "/api/mw-id" ) );
		assertEquals( 4, UUID.fromString( id ).version() ); // random
		assertEquals( id, MWIDController.getProdMWXID() );
	}

	@Test
	public void offlineIdIsSentOnceOnlineThenReused() throws Exception
	{
		Settings.Secure.putString( cr, "advertising_id", "amazon-ad-id" );
		Settings.Secure.putInt( cr, "limit_ad_tracking", 0 );
		ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the controller sees no connection at start; the saved
		// NetworkInfo is restored later in the test.
		shadowOf( cm ).setActiveNetworkInfo( null );
		UnityAdControl ads = game.start();
		String offline = received( 1 );
		assertEquals( 0, game.server.hits( "/api/mw-id" ) );
		assertEquals( 4, UUID.fromString( offline ).version() );

		shadowOf( cm ).setActiveNetworkInfo( net );
		// A second controller over the same control repeats the id request, as a later start
		// would.
		MWIDController ids = new MWIDController( ads, ads.getController() );
		ids.requestDeviceAdvertisingID();
		assertEquals( offline, received( 2 ) );
		assertEquals( 1, game.server.hits( "/api/mw-id" ) );
		// A further request returns the same id with no new hit on the server.
		ids.requestDeviceAdvertisingID();
		assertEquals( offline, received( 3 ) );
		assertEquals( 1, game.server.hits( "/api/mw-id" ) );
	}
}
