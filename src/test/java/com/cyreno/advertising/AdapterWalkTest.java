package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.facebook.ads.AdSettings;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every network adapter, started by the controller, loads and shows each ad type it supports on
 * its stand-in: one tier per type with every source of that type as backfill; each shown source is
 * then taken out (disableAdapter) so the waterfall moves on to the next. ISM's offerwall is the
 * bundled one (DisplayJobsTest); the SDK has one offerwall listener, so one session shows only one.
 */
@RunWith( RobolectricTestRunner.class )
public class AdapterWalkTest
{
	/**
	 * Backfill lists follow this order too, so each network's source is next in its tier once the
	 * earlier ones are disabled.
	 */
	static final String[] NETS = { "AdMob", "GAM", "AppLovin", "Chartboost", "FAN", "IronSource", "ISM", "Unity", "Vungle", "Amazon" };

	@Rule
	public final GameHarness game = new GameHarness();

	static boolean supports( String net, String type )
	{
		// Amazon has only interstitial and banner, and only IronSource has an offerwall, so ISM
		// gets no offerwall source. Every other pair is supported.
		return net.equals( "Amazon" ) ? "ib".contains( type ) : type.equals( "o" ) ? net.equals( "IronSource" ) : true;
	}

	/** One source per network and type (i, r, b, o), each type's sources the backfill of one tier. */
	static JSONObject params( GameHarness game ) throws Exception
	{
		JSONObject json = game.bundledParams();
		// Sources start with one AmazonBidder entry; the per-network ones are appended after it.
		JSONArray sources = new JSONArray( "[{name:bid,net:AmazonBidder,amazonapp:amz,amazonslot:Amazon-b,amazonprice:[{keyword:Amazon-b,price:'1.5'}]}]" );
		// Same order as "irbo" below, so getJSONObject(t) is the tier of type t: int, rv, ban, ow.
		JSONArray tiers = new JSONArray( "[{name:int,priority:1},{name:rv,priority:1,rewarded:1},{name:ban,priority:1,banner:1},{name:ow,priority:1,offerwall:1}]" );
		for ( int t = 0; t < 4; t++ ) {
			String type = "irbo".substring( t, t + 1 );
			JSONArray backfill = new JSONArray();
			for ( String net : NETS ) {
				if ( !supports( net, type ) )
					continue;
				// E.g. "Chartboost-r" serves as name, netid and zoneid, so the walk finds the
				// source by name.
				String id = net + "-" + type;
				JSONObject s = new JSONObject().put( "name", id ).put( "net", net ).put( "netid", id ).put( "zoneid", id )
						.put( "appid", "app" ).put( "appsignature", "sig" );
				if ( net.equals( "Amazon" ) )
					s.put( "amazonapp", "amz" ).put( "amazonslot", id ).put( "amazonprice", new JSONArray().put( new JSONObject().put( "keyword", id ).put( "price", "2.0" ) ) );
				sources.put( s );
				backfill.put( id );
			}
			tiers.getJSONObject( t ).put( "backfill", backfill );
		}
		json.getJSONObject( "Params" ).put( "MinAdTime", "0" ).remove( "InternalCreative" );
		return json.put( "Sources", sources ).put( "Tiers", tiers );
	}

	@Test
	public void everyAdapterLoadsAndShowsEachTypeItSupports() throws Exception
	{
		// the stored US privacy string opts out of sale (with the LSPA flag set): each SDK starts opted out
		game.activity.getSharedPreferences( "MWAds2", Context.MODE_PRIVATE ).edit().putString( "ccpa", "1YYY" ).commit();
		UnityAdControl ads = game.start( params( game ), "walk.json" );
		MWAdNetController c = ads.getController();
		assertArrayEquals( new String[] { "LDU" }, (String[]) GameHarness.recorded( AdSettings.class, "dataProcessingOptions" ) );
		Field consent = CCPA.class.getDeclaredField( "consent" );
		consent.setAccessible( true );
		assertEquals( CCPA.CCPA_CONSENT.OPT_OUT_SALE, consent.get( GameHarness.recorded( Chartboost.class, "ccpaConsent" ) ) );
		assertEquals( "true", ( (Map<?, ?>) GameHarness.recorded( IronSource.class, "metaData" ) ).get( "do_not_sell" ) );
		assertEquals( false, ( (Map<?, ?>) GameHarness.recorded( MetaData.class, "committed" ) ).get( "privacy.consent" ) );
		assertEquals( Vungle.Consent.OPTED_OUT, GameHarness.recorded( Vungle.class, "ccpaStatus" ) );
		assertEquals( true, GameHarness.recorded( AppLovinPrivacySettings.class, "doNotSell" ) );
		// the Amazon source that initialises the SDK first fetches the first bid: here the interstitial one
		c.requestAmazonBid();
		ads.activateRewardedAd();
		GameHarness.pump( 3000 );
		for ( String net : NETS ) {
			MWAdNetAdapter a;
			if ( supports( net, "i" ) ) {
				a = c.getSourcesByName().get( net + "-i" );
				// Read before the show, so each check expects exactly one new message for this
				// network.
				int dismissed = GameHarness.messages( "OnAdDismissed" );
				assertTrue( net, ads.displayAd() );
				assertEquals( net, ads.getLastDisplayAdNetworkName() );
				// Disabled before pumping; the dismissal must still arrive once.
				a.disableAdapter();
				GameHarness.pump( 2000 );
				assertEquals( net, dismissed + 1, GameHarness.messages( "OnAdDismissed" ) );
			}
			if ( supports( net, "r" ) ) {
				a = c.getSourcesByName().get( net + "-r" );
				int rewards = GameHarness.messages( "OnRewardedAdCompleted" );
				assertTrue( net, ads.isRewardedAdAvailable() );
				assertTrue( net, ads.displayRewardedAd() );
				assertEquals( net, ads.getLastRewardedAdNetworkName() );
				GameHarness.pump( 2000 );
				assertEquals( net, rewards + 1, GameHarness.messages( "OnRewardedAdCompleted" ) );
				a.disableAdapter();
				// Called again after each rewarded source is disabled, ahead of the next network's
				// rewarded check.
				ads.activateRewardedAd();
			}
			if ( supports( net, "b" ) ) {
				a = c.getSourcesByName().get( net + "-b" );
				int loaded = GameHarness.messages( "OnBannerLoaded" );
				assertNotNull( net, ads.getBanner( game.activity ) );
				GameHarness.pump( 2000 );
				assertEquals( net, loaded + 1, GameHarness.messages( "OnBannerLoaded" ) );
				// A prefix check; more may follow the network's name.
				assertTrue( net, c.getLastAdNets().startsWith( net ) );
				ads.clearBanner();
				a.disableAdapter();
			}
			if ( supports( net, "o" ) ) {
				a = c.getSourcesByName().get( net + "-o" );
				int credits = GameHarness.messages( "OnOfferwallCredits" );
				assertTrue( net, ads.isOfferwallAvailable() );
				assertTrue( net, ads.displayOfferwall() );
				GameHarness.pump( 2000 );
				assertEquals( net, credits + 1, GameHarness.messages( "OnOfferwallCredits" ) );
				a.disableAdapter();
			}
		}
	}
}
