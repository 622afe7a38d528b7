/*
 * Starts UnityAdControl with served parameters and checks three things: the results of the start,
 * the consent and CCPA calls, and the display statistics. The consent and CCPA results are checked
 * through static fields that GameHarness.recorded reads by reflection, so each assertion sees the
 * last value the library was given. The statistics test trims the first tier to one Amazon source
 * and drops Tiers index 1, so the single display and its revenue come from a known price.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.ironsource.mediationsdk.IronSource;
import com.vungle.warren.Vungle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, consent and privacy, and statistics, through UnityAdControl as the game joins it. */
@RunWith( RobolectricTestRunner.class )
public class StartTest
{
	@Rule
	public final GameHarness game = new GameHarness();

	@Test
	public void startLoadsParametersAndBuildsTheWaterfall() throws Exception
	{
		UnityAdControl ads = game.start();
		// "Web" means the parameters came from the server URL, not from the cache or the bundled
		// assets.
		assertEquals( "Web", ads.getAdParams().status );
		assertSame( game.activity, UnityAdControl.activity );
		assertEquals( Arrays.asList( "shop" ), ads.getRewardedTierNames() );
		assertTrue( ads.getController().getSourcesByName().get( "admob_int" ) instanceof MWAdMobAdapter );
		assertTrue( ads.isInterstitialReady() );
	}

	@Test
	public void consentAndPrivacyReachEveryAdapter() throws Exception
	{
		UnityAdControl ads = game.start();
		// In the US Privacy string, the third character is the opt-out-of-sale flag: Y after
		// optOutCCPA and N after optInCCPA.
		ads.optOutCCPA();
		assertEquals( "1YYN", ads.getController().getCCPAPrivacyString() );
		assertEquals( true, GameHarness.recorded( AppLovinPrivacySettings.class, "doNotSell" ) );
		assertEquals( Vungle.Consent.OPTED_OUT, GameHarness.recorded( Vungle.class, "ccpaStatus" ) );
		ads.revokeConsent();
		assertFalse( ads.getController().consentObtained );
		assertEquals( false, GameHarness.recorded( IronSource.class, "consent" ) );
		// The default of true in this read means a missing key would fail the assertion, so
		// revokeConsent must have stored false.
		assertFalse( game.activity.getSharedPreferences( "MWAds2", Context.MODE_PRIVATE ).getBoolean( "consent", true ) );
		ads.optInCCPA();
		assertEquals( "1YNN", ads.getController().getCCPAPrivacyString() );
		ads.allowDemographicAds();
		assertEquals( "unknown", ads.getGender() );
	}

	@Test
	public void statisticsCountEachDisplayWithItsRevenue() throws Exception
	{
		// the waterfall's first tier has only the Amazon source, whose price table says 2.0
		JSONObject params = game.bundledParams();
		params.getJSONArray( "Tiers" ).getJSONObject( 0 ).remove( "backfill" );
		params.getJSONArray( "Tiers" ).getJSONObject( 0 ).put( "sources", new JSONArray( "[{name:amazon_int,weight:100}]" ) );
		params.getJSONArray( "Tiers" ).remove( 1 );
		UnityAdControl ads = game.start( params, "stats.json" );
		// The cached info lists the loaded ad as tier=source.
		assertEquals( "main=amazon_int", ads.getCachedAdInfo() );
		assertEquals( AdRegistration.getVersion(), ads.getSDKVersionFromSource( "Amazon" ) );
		assertTrue( ads.displayAd( "menu" ) );
		GameHarness.pump( 1000 );
		assertEquals( 1, ads.getTotalAdsDisplayed( MWAdNetController.AdTypes.INTERSTITIAL ) );
		assertEquals( 1, ads.getTotalAdsDisplayed() );
		// The price of 2.0 is counted per thousand displays: 2.0 / 1000 gives 0.002 of revenue for
		// this one interstitial, which is also the total over all types.
		assertEquals( 0.002, ads.getTotalAdsRevenue( MWAdNetController.AdTypes.INTERSTITIAL ), 1e-9 );
		assertEquals( 0.002, ads.getTotalAdsRevenue(), 1e-9 );
		assertEquals( "Amazon", ads.getLastAdNets() );
		assertEquals( 1, GameHarness.messages( "OnAdDismissed" ) );
	}
}
