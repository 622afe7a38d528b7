package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyreno.advertising.ACNativeAdRequest;
import com.cyreno.advertising.MWIDController;
import com.cyreno.advertising.UnityAdControl;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ExchangeStandIn;
import standin.StandInServer;

/**
 * Does the Unity game's part and no more: an activity, UnityPlayer.currentActivity, the stand-in
 * server, UnityAdControl with a parameters URL on it, then the facade calls named in -Dcalls
 * (name or name:arg1,arg2 separated by ';'; "wait:seconds" lets time pass), printing each result
 * and each message sent to the game.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityGameExample
{
	static void pump( long seconds ) throws InterruptedException
	{
		for ( long i = 0; i < seconds * 10; i++ ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
			Thread.sleep( 20 );
		}
	}

	@Test
	public void run() throws Exception
	{
		// the stand-in server serves the bundled parameters with the exchange host pointed at itself
		File folder = Files.createTempDirectory( "adparams" ).toFile();
		StandInServer server = new StandInServer( Integer.getInteger( "port", 0 ), folder );
		ExchangeStandIn.register( server );
		String json = new String( Files.readAllBytes( Paths.get( "src/main/assets/adparams.json" ) ), StandardCharsets.UTF_8 );
		Files.write( new File( folder, "adparams.json" ).toPath(), json.replace( "api.prod.mwx.ext.cyreno.com", server.url( "" ) ).getBytes( StandardCharsets.UTF_8 ) );
		MWIDController.mwIDURL = server.url( "/api/mw-id" );
		MWX2OMManager.OM_JS_URL = server.url( ExchangeStandIn.OM_JS );
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		String params = System.getProperty( "params", server.url( "/adparams.json" ) );
		UnityAdControl ads = new UnityAdControl( activity, params, false, true, "stand-in" );
		pump( 3 );
		System.out.println( "parameters: " + ads.getAdParams().status );
		for ( String call : System.getProperty( "calls", "" ).split( ";" ) ) {
			if ( call.isEmpty() )
				continue;
			String name = call.split( ":", 2 )[ 0 ];
			String[] args = call.contains( ":" ) ? call.split( ":", 2 )[ 1 ].split( "," ) : new String[ 0 ];
			if ( name.equals( "wait" ) ) {
				pump( Long.parseLong( args[ 0 ] ) );
				continue;
			}
			Object result = invoke( ads, activity, name, args );
			pump( 2 );
			System.out.println( call + " -> " + result );
		}
		server.stop();
	}

	/** Calls the facade method of that name whose parameters the arguments fill; an Activity or native request is supplied. */
	static Object invoke( UnityAdControl ads, Activity activity, String name, String[] args ) throws Exception
	{
		for ( Method m : ads.getClass().getMethods() ) {
			if ( !m.getName().equals( name ) )
				continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] values = new Object[ types.length ];
			int a = 0;
			boolean fits = true;
			for ( int i = 0; i < types.length && fits; i++ ) {
				if ( types[ i ] == Activity.class )
					values[ i ] = activity;
				else if ( types[ i ] == ACNativeAdRequest.class )
					values[ i ] = new ACNativeAdRequest() {
						public void nativeAdLoaded() { System.out.println( "native loaded: " + nativeAdMWX2.getTitleText() ); }
						public void nativeAdError() { System.out.println( "native error" ); }
					};
				else if ( a >= args.length )
					fits = false;
				else if ( types[ i ] == int.class )
					values[ i ] = Integer.parseInt( args[ a++ ] );
				else if ( types[ i ] == String.class )
					values[ i ] = args[ a++ ];
				else
					fits = false;
			}
			if ( fits && a == args.length )
				return m.invoke( ads, values );
		}
		throw new IllegalArgumentException( "no facade call " + name + Arrays.toString( args ) );
	}
}
