package com.cyreno.advertising;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyreno.mwx2.internal.MWX2OMManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import standin.ExchangeStandIn;
import standin.StandIn;
import standin.StandInServer;

/**
 * The game's part for the tests (a rule) and the example: the stand-in server serving the bundled
 * parameters (exchange host pointed at the server), an activity, and UnityAdControl over them.
 */
public class GameHarness extends ExternalResource
{
	public StandInServer server;
	public File folder;
	public Activity activity;
	public UnityAdControl ads;

	@Override
	public void before() throws Exception
	{
		// These statics are shared by every test, so they are reset so that one test's no-fill,
		// failure or messages do not carry over.
		StandIn.fill = true;
		StandIn.fail = false;
		UnityPlayer.sent.clear();
		folder = Files.createTempDirectory( "adparams" ).toFile();
		// The port comes from the system property port; 0 takes any free one.
		server = new StandInServer( Integer.getInteger( "port", 0 ), folder );
		ExchangeStandIn.register( server );
		// Both URLs are static, so every controller in the process calls the server.
		MWIDController.mwIDURL = server.url( "/api/mw-id" );
		MWX2OMManager.OM_JS_URL = server.url( ExchangeStandIn.OM_JS );
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// Set for code that reaches the activity through UnityPlayer.
		UnityPlayer.currentActivity = activity;
	}

	/** The bundled parameters, exchange host and internal-ad links pointed at the server. */
	public JSONObject bundledParams() throws Exception
	{
		String json = new String( Files.readAllBytes( Paths.get( "src/main/assets/adparams.json" ) ), StandardCharsets.UTF_8 );
		// Every occurrence of both hosts is replaced, so parameters read from this name the
		// server.
		return new JSONObject( json.replace( "api.prod.mwx.ext.cyreno.com", server.url( "" ) ).replace( "https://internal.example", server.url( "" ) ) );
	}

	/** Serves the parameters as name on the server and starts the game's UnityAdControl with their URL. */
	public UnityAdControl start( JSONObject params, String name ) throws Exception
	{
		// Each name gets its own URL, so tests serving different parameters do not share one file.
		Files.write( new File( folder, name ).toPath(), params.toString().getBytes( StandardCharsets.UTF_8 ) );
		return start( server.url( "/" + name ) );
	}

	public UnityAdControl start() throws Exception
	{
		return start( bundledParams(), "adparams.json" );
	}

	public UnityAdControl start( String paramsName ) throws Exception
	{
		ads = new UnityAdControl( activity, paramsName, false, true, "stand-in" );
		// the parameters load on their own thread
		for ( int i = 0; i < 200 && !ads.getAdParams().ready; i++ )
			pump( 100 );
		pump( 2000 );
		return ads;
	}

	/** Lets ms of the main looper's time pass, with real time for the background threads. */
	public static void pump( long ms ) throws InterruptedException
	{
		// Steps of 100 ms with 20 ms of real sleep each. pump(1000) gives 10 steps and 200 ms of
		// real time; pump(150) rounds up to 200.
		for ( long t = 0; t < ms; t += 100 ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
			Thread.sleep( 20 );
		}
	}

	/** The messages the game got with this method name. */
	public static int messages( String method )
	{
		int n = 0;
		// Background threads add to sent while it is read.
		synchronized ( UnityPlayer.sent ) {
			for ( String[] m : UnityPlayer.sent )
				if ( m[ 1 ].equals( method ) )
					n++;
		}
		return n;
	}

	/** What a stand-in recorded in a static field of its own (consent settings and the like). */
	public static Object recorded( Class<?> standIn, String field ) throws Exception
	{
		java.lang.reflect.Field f = standIn.getDeclaredField( field );
		f.setAccessible( true );
		return f.get( null );
	}

	/** Sets a stand-in's or the library's static field, as a fresh process has it. */
	public static void reset( Class<?> c, String field, Object value ) throws Exception
	{
		java.lang.reflect.Field f = c.getDeclaredField( field );
		f.setAccessible( true );
		f.set( null, value );
	}

	@Override
	public void after()
	{
		// Stops the server after each test, so its port is freed.
		server.stop();
	}
}
