/*
 * Drives the exchange ad network end to end. A GameHarness rule starts the ad control with bundled
 * parameters against a local exchange server, and the tests reach into the adapter and banner by
 * reflection to get the live views. They then feed MRAID calls straight into the WebView client
 * and count the server's hits per endpoint. The helper until() is the one wait used throughout: it
 * advances the main looper and sleeps in turn, so posted main-thread work and background network
 * threads both move forward. The chosen banner unit id decides what the exchange answers: fill, no
 * fill or OM enabled.
 */
package com.cyreno.mwx2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyreno.advertising.ACNativeAdRequest;
import com.cyreno.advertising.GameHarness;
import com.cyreno.advertising.UnityAdControl;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.RequestData;
import com.google.android.gms.ads.AdView;
import com.iab.omid.library.mobilityware.adsession.AdSession;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ExchangeStandIn;

/**
 * The exchange's banner and native through MWMWX2Adapter in the waterfall, as the game asks for
 * them. Robolectric's WebView runs no JavaScript, so the test makes the mraid:// calls that
 * mraid.js and the creative would make.
 */
@RunWith( RobolectricTestRunner.class )
public class ExchangeTest
{
	/**
	 * The rule supplies the activity, the exchange server, the started ads and the message counts
	 * for each test.
	 */
	@Rule
	public final GameHarness game = new GameHarness();

	/** Starts the game with the bundled parameters, the exchange banner source asking for this ad unit. */
	UnityAdControl start( String bannerUnit ) throws Exception
	{
		JSONObject params = game.bundledParams();
		// Only the source named mwx_banner has its netid replaced, so the unit id passed in
		// decides the exchange's answer for that tier alone.
		JSONArray sources = params.getJSONArray( "Sources" );
		for ( int i = 0; i < sources.length(); i++ )
			if ( sources.getJSONObject( i ).getString( "name" ).equals( "mwx_banner" ) )
				sources.getJSONObject( i ).put( "netid", bannerUnit );
		UnityAdControl ads = game.start( params, "adparams.json" );
		// Waits until the controller has built the source, so later lookups by name do not find
		// null.
		until( () -> ads.getController().getSourcesByName().containsKey( "mwx_banner" ) );
		return ads;
	}

	static Object field( Object o, String name )
	{
		try {
			// getDeclaredField looks only at the object's own class, so a field inherited from a
			// superclass is not found.
			Field f = o.getClass().getDeclaredField( name );
			f.setAccessible( true );
			return f.get( o );
		} catch ( ReflectiveOperationException e ) {
			// Reflection failures become AssertionError, so the test fails outright and callers
			// need no checked exceptions.
			throw new AssertionError( e );
		}
	}

	/** Lets the background threads answer, with the main looper's clock moving slowly. */
	static void until( BooleanSupplier done ) throws Exception
	{
		// Up to 500 rounds of 20 ms of looper time plus 20 ms of real sleep give about ten
		// seconds. The final assertion turns a timeout into a test failure.
		for ( int i = 0; i < 500 && !done.getAsBoolean(); i++ ) {
			// Idling the main looper runs posted and delayed main-thread work, while the sleep
			// gives the network threads real time.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
			Thread.sleep( 20 );
		}
		assertTrue( done.getAsBoolean() );
	}

	/** The exchange banner the adapter is loading, once its creative is in its MRAID view. */
	MWXBanner loading() throws Exception
	{
		Object adapter = game.ads.getController().getSourcesByName().get( "mwx_banner" );
		// The banner counts as ready only once the adapter holds it and its creative view has been
		// attached as a child.
		until( () -> {
			MWXBanner banner = (MWXBanner) field( adapter, "bannerView" );
			return banner != null && banner.getChildCount() > 0;
		} );
		return (MWXBanner) field( adapter, "bannerView" );
	}

	/** The MRAID view that shows the creative; its children are the WebView and the close button. */
	static ViewGroup creative( MWXBanner banner )
	{
		return (ViewGroup) banner.getChildAt( 0 );
	}

	static void mraid( ViewGroup creative, String call ) throws Exception
	{
		WebView web = (WebView) creative.getChildAt( 0 );
		assertTrue( shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, "mraid://" + call ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	static AdSession omSession( MWXBanner banner ) throws Exception
	{
		// Reads through two private fields: first the banner's omManager, then that manager's
		// webAdSession.
		return (AdSession) field( field( banner, "omManager" ), "webAdSession" );
	}

	@Test
	public void bannerLoadsThroughTheTierIsShownTrackedClickedAndRefreshed() throws Exception
	{
		UnityAdControl ads = start( "mwx-banner-unit" );
		ViewGroup slot = (ViewGroup) ads.getBanner( game.activity );
		MWXBanner banner = loading();
		mraid( creative( banner ), "load" );
		assertEquals( 1, GameHarness.messages( "OnBannerLoaded" ) );
		assertSame( banner, slot.getChildAt( 0 ) );
		until( () -> game.server.hits( ExchangeStandIn.IMPRESSION ) == 1 );
		// The default answer does not turn OM on, so no session exists; compare the OM unit below.
		assertNull( omSession( banner ) );

		String landing = game.server.url( ExchangeStandIn.LANDING + "?id=mwx-banner-unit" );
		// The landing URL is encoded so that its own query survives inside the open call's url
		// parameter.
		mraid( creative( banner ), "open?url=" + Uri.encode( landing ) );
		Intent browser = shadowOf( game.activity ).getNextStartedActivity();
		assertEquals( MWXBrowser.class.getName(), browser.getComponent().getClassName() );
		assertEquals( landing, browser.getStringExtra( "url" ) );
		until( () -> game.server.hits( ExchangeStandIn.CLICK ) == 1 );

		// Pumping thirty seconds brings on the refresh; no FAIL hit means the refresh is not
		// reported as a failure.
		GameHarness.pump( 30000 );
		assertEquals( 0, game.server.hits( ExchangeStandIn.FAIL ) );
		MWXBanner next = loading();
		assertNotSame( banner, next );
		mraid( creative( next ), "load" );
		assertSame( next, slot.getChildAt( 0 ) );
		// The new banner replaces the old one in the slot instead of being added next to it.
		assertEquals( 1, slot.getChildCount() );
		assertEquals( 2, GameHarness.messages( "OnBannerLoaded" ) );
		assertEquals( 2, game.server.hits( ExchangeStandIn.AD ) );
	}

	@Test
	public void nativeIsFilledFromTheJsonAndItsClickTracked() throws Exception
	{
		UnityAdControl ads = start( "mwx-banner-unit" );
		// A one-element array is used because the anonymous class can only capture effectively
		// final locals.
		final boolean[] loaded = new boolean[ 1 ];
		ACNativeAdRequest request = new ACNativeAdRequest() {
			public void nativeAdLoaded() { loaded[ 0 ] = true; }
		};
		assertTrue( ads.getNative( game.activity, request ) );
		until( () -> loaded[ 0 ] );
		assertEquals( "Stand-in native", request.nativeAdMWX2.getTitleText() );
		assertEquals( "Main text of the stand-in native ad", request.nativeAdMWX2.getMainText() );
		assertEquals( "Install", request.nativeAdMWX2.getCallToActionText() );
		assertNotNull( request.nativeAdMWX2.getIconImage() );
		request.nativeAdMWX2.click();
		assertEquals( MWXBrowser.class.getName(), shadowOf( game.activity ).getNextStartedActivity().getComponent().getClassName() );
		until( () -> game.server.hits( ExchangeStandIn.NATIVE_CLICK ) == 1 );
	}

	@Test
	public void noFillMovesTheTierToTheBackfill() throws Exception
	{
		UnityAdControl ads = start( ExchangeStandIn.NO_FILL );
		ViewGroup slot = (ViewGroup) ads.getBanner( game.activity );
		until( () -> GameHarness.messages( "OnBannerLoaded" ) == 1 );
		// The exchange tier fails once, and the backfill's AdView then fills the slot, giving the
		// single loaded message.
		assertEquals( 1, GameHarness.messages( "OnBannerFailed" ) );
		assertTrue( slot.getChildAt( 0 ) instanceof AdView );
	}

	@Test
	public void mraidExpandAndCloseMoveTheCreative() throws Exception
	{
		// A one-second delay before the close button is shown, which the one-second pump below
		// uses up.
		MWXSettings.setMWXDelay( 1 );
		UnityAdControl ads = start( "mwx-banner-unit" );
		ads.getBanner( game.activity );
		MWXBanner banner = loading();
		ViewGroup creative = creative( banner );
		mraid( creative, "load" );
		mraid( creative, "expand" );
		// Expanding moves the creative out of the banner into the activity's content view.
		assertSame( game.activity.findViewById( android.R.id.content ), creative.getParent() );
		// the close button, revealed after the delay, stays shown on a later property update
		GameHarness.pump( 1000 );
		// Set to zero before the property update, so the check shows the already revealed button
		// staying visible.
		MWXSettings.setMWXDelay( 0 );
		mraid( creative, "expandProperties?useCustomClose=false" );
		assertEquals( View.VISIBLE, creative.getChildAt( 1 ).getVisibility() );
		mraid( creative, "close" );
		// Closing puts the creative back in the banner and hides the close button again.
		assertSame( banner, creative.getParent() );
		assertEquals( View.GONE, creative.getChildAt( 1 ).getVisibility() );
	}

	@Test
	public void aDestroyedCreativeReportsNoLateTimeout() throws Exception
	{
		UnityAdControl ads = start( "mwx-banner-unit" );
		ads.getBanner( game.activity );
		MWXBanner banner = loading();
		( (com.cyreno.mwx2.internal.mraid.MraidViewController<?>) field( banner, "mraidBannerViewController" ) ).destroy();
		// Twelve seconds of pumped time passes the load timeout, and no FAIL hit may reach the
		// server.
		GameHarness.pump( 12000 );
		assertEquals( 0, game.server.hits( ExchangeStandIn.FAIL ) );
	}

	@Test
	public void autoRefreshReplacesTheAdOnTheMainThreadInOneChainUntilCleared() throws Exception
	{
		MWXBanner banner = MWXBanner.getBanner( game.activity, "mwx-refresh", 10 );
		game.activity.setContentView( banner );
		banner.setHostname( game.server.url( ExchangeStandIn.AD ) );
		banner.loadAd();
		// Two loadAd calls make two ad requests but must start only one refresh chain. The third
		// request after ten seconds is therefore the only one; two chains would give four.
		banner.loadAd();
		until( () -> banner.getChildCount() > 0 && creative( banner ).getChildCount() > 0 );
		WebView first = (WebView) creative( banner ).getChildAt( 0 );
		GameHarness.pump( 10000 );
		until( () -> creative( banner ).getChildCount() > 0 && creative( banner ).getChildAt( 0 ) != first );
		// The replaced WebView is destroyed, not just detached.
		assertTrue( shadowOf( first ).wasDestroyCalled() );
		assertEquals( 3, game.server.hits( ExchangeStandIn.AD ) );
		banner.clearBanner();
		// Twenty seconds would cover two more refreshes, so an unchanged count shows clearBanner
		// stopped the chain.
		GameHarness.pump( 20000 );
		assertEquals( 3, game.server.hits( ExchangeStandIn.AD ) );
	}

	@Test
	public void aLoadAfterAPrecacheRendersItsAd() throws Exception
	{
		List<String> heard = new ArrayList<>();
		MWXBanner banner = MWXBanner.getBanner( game.activity, "mwx-precache", 0 );
		banner.setHostname( game.server.url( ExchangeStandIn.AD ) );
		// The proxy records every listener method called, by name; returning null is enough
		// because the checked callbacks return nothing.
		banner.setListener( (MWXBannerListener) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class<?>[] { MWXBannerListener.class }, ( p, m, a ) -> { heard.add( m.getName() ); return null; } ) );
		banner.precacheAd();
		until( () -> heard.contains( "onPrecacheLoaded" ) );
		banner.loadAd();
		until( () -> banner.getChildCount() > 0 && creative( banner ).getChildCount() > 0 );
		mraid( creative( banner ), "load" );
		// Exactly these two callbacks, in this order: the precache, then the banner load after the
		// MRAID load call.
		assertEquals( Arrays.asList( "onPrecacheLoaded", "onBannerLoaded" ), heard );
	}

	@Test
	public void anIdStoredForAnExchangeUrlIsFoundByItsHost()
	{
		// RequestData reads its storage through this static context, so it is set before storing.
		MWXSettings.context = game.activity.getApplicationContext();
		RequestData.storeMWXID( "https://mwx.example/ads/adserver", "0f8fad5b-d9cb-469f-a165-70867728950e" );
		// The id is stored under a full URL and found again by that URL's host alone.
		assertEquals( "0f8fad5b-d9cb-469f-a165-70867728950e", RequestData.getMWXID( "mwx.example" ) );
	}

	/** Nothing in the library starts a video session yet, so its package-private steps are called here. */
	@Test
	public void aVideoStartWithoutASessionLeavesNoSettingsObserver() throws Exception
	{
		Constructor<MWX2OMManager> make = MWX2OMManager.class.getDeclaredConstructor( Context.class );
		Method enable = MWX2OMManager.class.getDeclaredMethod( "setOmEnabled", boolean.class );
		Method activate = MWX2OMManager.class.getDeclaredMethod( "activate" );
		Method start = MWX2OMManager.class.getDeclaredMethod( "startVideoSession" );
		// The constructor and the three methods are not public, so all four are made accessible in
		// one call.
		AccessibleObject.setAccessible( new AccessibleObject[] { make, enable, activate, start }, true );
		MWX2OMManager om = make.newInstance( game.activity );
		enable.invoke( om, true );
		activate.invoke( om );
		start.invoke( om );
		ContentResolver resolver = game.activity.getApplicationContext().getContentResolver();
		// No settings observer may be left on Settings.System when a video start finds no session.
		assertTrue( shadowOf( resolver ).getContentObservers( Settings.System.CONTENT_URI ).isEmpty() );
	}

	@Test
	public void omSessionStartsWhenTheAnswerTurnsItOn() throws Exception
	{
		// This unit id makes the exchange's answer turn OM on.
		UnityAdControl ads = start( ExchangeStandIn.OM );
		ads.getBanner( game.activity );
		MWXBanner banner = loading();
		mraid( creative( banner ), "load" );
		AdSession session = omSession( banner );
		assertTrue( session.started );
		// The session must be registered with the creative's WebView and must record an impression
		// after the load call.
		assertSame( creative( banner ).getChildAt( 0 ), session.adView );
		assertTrue( session.events.contains( "impressionOccurred" ) );
	}
}
