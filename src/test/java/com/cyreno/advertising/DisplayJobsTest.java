/*
 * Drives UnityAdControl through the GameHarness rule against parameters served by the harness, and
 * checks each ad kind's display flow and the messages the game receives in UnityPlayer.sent. Each
 * test either starts with the bundled parameters or edits the JSON loaded in setUp and serves it
 * under a new name. It then advances time with GameHarness.pump so callbacks on the main looper
 * and on background threads run. Assertions read the control's state (display flags, counters,
 * last network names) and count recorded messages. UnityPlayer.sent and the StandIn.fill and
 * StandIn.fail flags are static, and the harness resets them before each test.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.vungle.warren.Vungle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * Interstitial, rewarded, banner and offerwall ads through UnityAdControl as the game joins it,
 * then the rules they rest on: timing and caps, fall-back on no fill, the bidder's price order.
 */
@RunWith( RobolectricTestRunner.class )
public class DisplayJobsTest
{
	/**
	 * JUnit runs the rule's before ahead of setUp, so the server already exists when bundledParams
	 * rewrites the URLs to point at it.
	 */
	@Rule
	public final GameHarness game = new GameHarness();
	/**
	 * A fresh copy for each test, edited in place before startEdited or game.start serves it, so
	 * edits never carry over to another test.
	 */
	JSONObject json;

	@Before
	public void setUp() throws Exception
	{
		json = game.bundledParams();
	}

	/** The source or tier of that name in the parameters. */
	JSONObject named( String list, String name ) throws Exception
	{
		// list is a top-level array key such as "Tiers" or "Sources". The scan returns the first
		// entry whose name matches, and the object returned is the live element, so put calls on
		// it change json itself.
		JSONArray a = json.getJSONArray( list );
		for ( int i = 0; i < a.length(); i++ )
			if ( a.getJSONObject( i ).getString( "name" ).equals( name ) )
				return a.getJSONObject( i );
		// An unknown name fails the test at once instead of returning null, which would only
		// surface as a NullPointerException on the chained put.
		throw new IllegalArgumentException( name );
	}

	/** The parameters with these changes: no minimum ad time and no internal ad to fall back on. */
	UnityAdControl startEdited() throws Exception
	{
		// A MinAdTime of "0" lets displayAd calls follow each other with only a second of pumping
		// between them.
		json.getJSONObject( "Params" ).put( "MinAdTime", "0" ).remove( "InternalCreative" );
		return game.start( json, "edited.json" );
	}

	/**
	 * Counts entries whose method (index 1) and message (index 2) both match, whereas
	 * GameHarness.messages matches the method alone.
	 */
	static int sent( String method, String message )
	{
		int n = 0;
		for ( String[] m : UnityPlayer.sent )
			if ( m[ 1 ].equals( method ) && m[ 2 ].equals( message ) )
				n++;
		return n;
	}

	/**
	 * The bundled minimum ad time of 30 s, read as 30000 ms, gates the second display. Just after
	 * dismissal, displayAd and displayAdTime with 10 are both refused; after 30000 ms of looper
	 * time, displayAdTime with 30 succeeds, and 2 interstitials are counted.
	 */
	@Test
	public void interstitialShowsAndKeepsTheMinimumAdTime() throws Exception
	{
		UnityAdControl ads = game.start();
		assertEquals( 1, ads.getDisplayTaskDelayTime() );
		assertTrue( ads.isTimeForAd() );
		assertTrue( ads.displayAd( "menu" ) );
		assertTrue( ads.isAdDisplaying() );
		assertTrue( ads.getAdWasDisplayed() );
		assertFalse( ads.onBackPressed() );
		// One second of pumping lets the shown ad dismiss itself, which sends OnAdDismissed and
		// moves the display task delay from 1 to 2.
		GameHarness.pump( 1000 );
		assertFalse( ads.isAdDisplaying() );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
		assertEquals( 2, ads.getDisplayTaskDelayTime() );
		assertEquals( 30000, ads.getMinTime() );
		assertFalse( ads.isTimeForAd() );
		assertFalse( ads.displayAd( "menu" ) );
		assertFalse( ads.displayAdTime( 10, "menu" ) );
		// This matches getMinTime exactly, which reopens the gate checked by isTimeForAd.
		GameHarness.pump( 30000 );
		assertTrue( ads.isTimeForAd() );
		assertTrue( ads.isInterstitialReady() );
		assertTrue( ads.displayAdTime( 30, "menu" ) );
		assertEquals( 2, ads.getTotalAdsDisplayed( MWAdNetController.AdTypes.INTERSTITIAL ) );
	}

	@Test
	public void rewardedAdRewardsOnlyAfterItCompletes() throws Exception
	{
		UnityAdControl ads = game.start();
		assertEquals( Arrays.asList( "shop" ), ads.getRewardedTierNames() );
		// Loading starts only on activateRewardedAd, so the tier is available only after the pump
		// that follows.
		ads.activateRewardedAd();
		GameHarness.pump( 1000 );
		assertTrue( ads.isRewardedAdAvailable( "shop" ) );
		assertTrue( ads.displayRewardedAdWithTierName( "shop", "store" ) );
		// The bundled "shop" tier served this ad from the AdMob network's admob_rv source.
		assertEquals( "AdMob", ads.getLastRewardedAdNetworkName() );
		assertEquals( "admob_rv", ads.getLastRewardedAdSourceName() );
		assertFalse( ads.getLastRewardedAdClicked() );
		assertTrue( ads.isAdDisplaying() );
		assertEquals( 0, GameHarness.messages( "OnRewardedAdCompleted" ) );
		GameHarness.pump( 1000 );
		assertEquals( 1, sent( "OnRewardedAdCompleted", "AdMob" ) );
		// The completion is the newest recorded entry while OnAdDismissed already counts 1, so the
		// reward reaches the game after the dismissal.
		String[] last = UnityPlayer.sent.get( UnityPlayer.sent.size() - 1 );
		assertEquals( "OnRewardedAdCompleted", last[ 1 ] );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
		// After the display, the test expects a rewarded ad to be available again for any tier.
		assertTrue( ads.isRewardedAdAvailable() );
		assertEquals( 1, ads.getTotalAdsDisplayed( MWAdNetController.AdTypes.REWARDED ) );
	}

	@Test
	public void bannerLoadsRefreshesAndClears() throws Exception
	{
		// the exchange's banner (first in the bundled tier) is the exchange helper's job
		named( "Tiers", "banner" ).put( "sources", new JSONArray( "[{name:admob_banner,weight:100}]" ) );
		UnityAdControl ads = game.start( json, "banner.json" );
		// With a 10 s refresh, the first load arrives within the first second and a second load by
		// 10 s of looper time.
		ads.setBannerRefreshTime( 10 );
		ViewGroup banner = (ViewGroup) ads.getBanner( game.activity, "bottom" );
		GameHarness.pump( 1000 );
		assertEquals( 1, GameHarness.messages( "OnBannerLoaded" ) );
		assertEquals( 1, banner.getChildCount() );
		assertEquals( 1, ads.getTotalAdsDisplayed( MWAdNetController.AdTypes.BANNER ) );
		GameHarness.pump( 9000 );
		assertEquals( 2, GameHarness.messages( "OnBannerLoaded" ) );
		ads.clearBanner();
		assertEquals( 0, banner.getChildCount() );
		// 12 s spans more than one refresh period, so an unchanged count of 2 shows that
		// clearBanner also stopped the refresh.
		GameHarness.pump( 12000 );
		assertEquals( 2, GameHarness.messages( "OnBannerLoaded" ) );
	}

	@Test
	public void offerwallShowsAndCredits() throws Exception
	{
		UnityAdControl ads = game.start();
		GameHarness.pump( 1000 );
		assertTrue( ads.isOfferwallAvailable() );
		assertTrue( ads.displayOfferwall() );
		GameHarness.pump( 2000 );
		// The credit is sent as one OnOfferwallCredits message, followed by the dismissal.
		assertEquals( 1, sent( "OnOfferwallCredits", "1,1" ) );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
		assertFalse( ads.isAdDisplaying() );
	}

	@Test
	public void sessionAndDailyCapsOfTiersAndSources() throws Exception
	{
		// Trace of the three displays: admob_int reaches its source session cap of 1 after the
		// first display, so main uses its backfill gam_int. Main then reaches its own cap of 2, so
		// the third display comes from the bidding tier, where Amazon shows.
		named( "Tiers", "main" ).put( "sessioncap", 2 ).put( "minadtime", 0 ).put( "sources", new JSONArray( "[{name:admob_int,weight:100}]" ) )
				.put( "backfill", new JSONArray( "[gam_int]" ) );
		named( "Sources", "admob_int" ).put( "sessioncap", 1 );
		named( "Tiers", "bidding" ).put( "backfill", new JSONArray( "[amazon_int]" ) );
		// A daily cap of 1 lets one rewarded display through; the second display is refused and
		// the count is persisted.
		named( "Tiers", "shop" ).put( "dailycap", 1 );
		UnityAdControl ads = startEdited();
		for ( String net : new String[] { "AdMob", "GAM", "Amazon" } ) {
			assertTrue( net, ads.displayAd() );
			assertEquals( net, ads.getLastDisplayAdNetworkName() );
			GameHarness.pump( 1000 );
		}
		ads.activateRewardedAd();
		GameHarness.pump( 1000 );
		assertTrue( ads.displayRewardedAd() );
		GameHarness.pump( 1000 );
		assertFalse( ads.isRewardedAdAvailable() );
		assertFalse( ads.displayRewardedAd() );
		// The daily count is stored in the "MWAds2" preferences under the tier name followed by
		// "TDailyDisplays".
		assertEquals( 1, game.activity.getSharedPreferences( "MWAds2", Context.MODE_PRIVATE ).getInt( "shopTDailyDisplays", 0 ) );
	}

	@Test
	public void noFillFallsBackToTheNextSourceAndTier() throws Exception
	{
		// no ironSource mediation in the tiers: with it, an error restarts the tier's backfill
		named( "Tiers", "main" ).put( "backfill", new JSONArray( "[gam_int]" ) );
		named( "Tiers", "bidding" ).put( "backfill", new JSONArray( "[amazon_int]" ) );
		named( "Tiers", "shop" ).put( "backfill", new JSONArray( "[unity_rv]" ) );
		// Removal by index depends on the order of Tiers in the bundled adparams.json, so
		// reordering that file changes which tier is dropped.
		json.getJSONArray( "Tiers" ).remove( 5 );
		// With these three sources' netid emptied, the test expects the displays to come from the
		// backfills: Amazon for interstitials and Unity for rewarded ads.
		for ( String source : new String[] { "admob_int", "gam_int", "admob_rv" } )
			named( "Sources", source ).put( "netid", "" );
		UnityAdControl ads = startEdited();
		ads.activateRewardedAd();
		GameHarness.pump( 1000 );
		assertTrue( ads.displayAd() );
		assertEquals( "Amazon", ads.getLastDisplayAdNetworkName() );
		// Cleared before the reloads that follow the displays, so after the pump neither an
		// interstitial nor a rewarded ad is ready.
		StandIn.fill = false;
		GameHarness.pump( 1000 );
		assertTrue( ads.displayRewardedAd() );
		assertEquals( "Unity", ads.getLastRewardedAdNetworkName() );
		GameHarness.pump( 1000 );
		assertFalse( ads.isInterstitialReady() );
		assertFalse( ads.displayAd() );
		assertFalse( ads.isRewardedAdAvailable() );
		// a display with nothing loaded starts the finished waterfall again
		StandIn.fill = true;
		assertFalse( ads.displayAd() );
		GameHarness.pump( 1000 );
		assertTrue( ads.isInterstitialReady() );
	}

	@Test
	public void bidderShowsTheHighestPriceAndTiersKeepTheirThreshold() throws Exception
	{
		named( "Tiers", "main" ).put( "thresholdprice", "1.5" );
		UnityAdControl ads = startEdited();
		assertTrue( ads.displayAd() );
		// The assertion accepts either of main's networks, so it does not depend on which source
		// main picks.
		assertTrue( Arrays.asList( "AdMob", "GAM" ).contains( ads.getLastDisplayAdNetworkName() ) );
		// main waits its minadtime of 30 s to request again, so the bidding tier is asked
		GameHarness.pump( 30000 );
		assertTrue( ads.displayAd() );
		assertEquals( "Amazon", ads.getLastDisplayAdNetworkName() );   // 2.0 over ISM's floor 1.0
		GameHarness.pump( 1000 );
		assertTrue( ads.displayAd() );
		assertTrue( Arrays.asList( "AdMob", "GAM" ).contains( ads.getLastDisplayAdNetworkName() ) );   // 1.5 over ISM's 1.0
	}

	@Test
	public void anAmazonBidNotInThePriceTableLetsTheNextBidBeAskedFor() throws Exception
	{
		// The table lists only the keyword "other", so a bid under any other keyword has no price.
		named( "Sources", "amazon_bidder" ).put( "amazonprice", new JSONArray( "[{keyword:other,price:'1.5'}]" ) );
		MWAdNetController c = startEdited().getController();
		c.requestAmazonBid();
		// The pump lets the bid response arrive before the keywords are read.
		GameHarness.pump( 1000 );
		assertNull( c.getAmazonKeywords( 0 ) );
		c.requestAmazonBid();
		assertNull( c.amazonBidderAdapter.bidInfo );   // cleared for the new request
	}

	@Test
	public void aFailedOrCappedShowLeavesTheGameFreeToShowAgain() throws Exception
	{
		// org.json accepts unquoted names and values, so these short literals parse as ordinary
		// source objects.
		json.getJSONArray( "Sources" ).put( new JSONObject( "{name:unity_int,net:Unity,netid:'1000000',zoneid:Interstitial_Android}" ) )
				.put( new JSONObject( "{name:ironsource_rv,net:IronSource,netid:ironsource-rv,appid:ironsource-app,zoneid:'1'}" ) );
		named( "Tiers", "main" ).put( "sources", new JSONArray( "[{name:unity_int,weight:100}]" ) ).remove( "backfill" );
		named( "Tiers", "shop" ).put( "sources", new JSONArray( "[{name:unity_rv,weight:100}]" ) ).put( "backfill", new JSONArray( "[ironsource_rv]" ) );
		// Removal by index, as above, relies on the order of the bundled Tiers array.
		json.getJSONArray( "Tiers" ).remove( 1 );
		UnityAdControl ads = startEdited();
		ads.activateRewardedAd();
		GameHarness.pump( 1000 );
		// With fail set, displayRewardedAd still returns true and the failure arrives later. The
		// test expects it to end in one OnAdDismissed and in isAdDisplaying being false, so the
		// later displayAd can go ahead.
		StandIn.fail = true;
		assertTrue( ads.displayRewardedAd() );   // Unity's show fails
		GameHarness.pump( 1000 );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
		assertFalse( ads.displayRewardedAd() );   // ironSource's placement is capped
		assertFalse( ads.isAdDisplaying() );
		StandIn.fail = false;
		assertTrue( ads.displayAd() );
		assertEquals( "Unity", ads.getLastDisplayAdNetworkName() );
		GameHarness.pump( 1000 );
		assertEquals( 2, GameHarness.messages( "OnAdDismissed" ) );
	}

	@Test
	public void aFailedGoogleShowEndsTheDisplay() throws Exception
	{
		json.getJSONArray( "Tiers" ).remove( 1 );   // "main" alone shows interstitials
		named( "Tiers", "main" ).put( "sources", new JSONArray( "[{name:gam_int,weight:100}]" ) ).remove( "backfill" );
		UnityAdControl ads = startEdited();
		// The failed show of the only source must still end the display and send exactly one
		// OnAdDismissed.
		StandIn.fail = true;
		assertTrue( ads.displayAd() );
		GameHarness.pump( 1000 );
		assertFalse( ads.isAdDisplaying() );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
	}

	@Test
	public void aFailedVungleStartIsTriedAgain() throws Exception
	{
		// as in a fresh process (an earlier test here may have started Vungle)
		GameHarness.reset( MWVungleAdapter.class, "started", false );
		GameHarness.reset( Vungle.class, "initialized", false );
		named( "Tiers", "shop" ).put( "sources", new JSONArray( "[{name:vungle_rv,weight:100}]" ) ).remove( "backfill" );
		// fail is cleared as soon as startEdited returns, so only the start inside it fails. The
		// two activate-and-pump rounds then come before displayRewardedAd is expected to succeed
		// with Vungle.
		StandIn.fail = true;
		UnityAdControl ads = startEdited();
		StandIn.fail = false;
		for ( int i = 0; i < 2; i++ ) {
			ads.activateRewardedAd();
			GameHarness.pump( 1000 );
		}
		assertTrue( ads.displayRewardedAd() );
		assertEquals( "Vungle", ads.getLastRewardedAdNetworkName() );
	}

	@Test
	public void bidderDisplayPassesOverAnAdThatIsGone() throws Exception
	{
		json.getJSONArray( "Tiers" ).remove( 0 );   // "main": the bidding tier alone
		named( "Tiers", "bidding" ).put( "backfill", new JSONArray( "[admob_int,amazon_int]" ) );
		named( "Sources", "admob_int" ).put( "pricefloor", "3.0" );
		UnityAdControl ads = startEdited();
		// getSourcesByName maps each source name in the parameters to its adapter.
		MWAdNetAdapter admob = ads.getController().getSourcesByName().get( "admob_int" );
		// The test takes admob_int's first tier to be the bidding tier, since main was removed.
		MWAdNetTier bidding = admob.tiers.get( 0 );
		assertSame( admob, bidding.currentAdapter );   // its floor 3.0 over Amazon's 2.0
		admob.request();   // a new load: the loaded ad is gone
		// The display goes through the tier directly, not through UnityAdControl, so the network
		// shown is read from the tier's lastSourceDisplayed.
		assertTrue( bidding.display() );
		assertEquals( "Amazon", bidding.lastSourceDisplayed.netName );
	}
}
