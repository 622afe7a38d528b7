package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyreno.advertising.ACNativeAdRequest;
import com.cyreno.advertising.GameHarness;
import com.cyreno.advertising.UnityAdControl;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part and no more, through the tests' GameHarness: an activity,
 * UnityPlayer.currentActivity, the stand-in server, UnityAdControl with a parameters URL on it,
 * then the facade calls named in -Dcalls
 * (name or name:arg1,arg2 separated by ';'; "wait:seconds" lets time pass), printing each result
 * and each message sent to the game.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityGameExample
{
	@Test
	public void run() throws Exception
	{
		GameHarness game = new GameHarness();
		game.before();
		// When -Dparams is set it is passed to start; otherwise start is called without an
		// argument.
		UnityAdControl ads = System.getProperty( "params" ) == null ? game.start() : game.start( System.getProperty( "params" ) );
		// One second passes so the parameters can load before their status is printed.
		GameHarness.pump( 1000 );
		System.out.println( "parameters: " + ads.getAdParams().status );
		for ( String call : System.getProperty( "calls", "" ).split( ";" ) ) {
			if ( call.isEmpty() )
				continue;
			String name = call.split( ":", 2 )[ 0 ];
			// Only the first ':' separates the name, so "f:a:b" gives the single argument "a:b". A
			// bare "f:" gives one empty argument, not none.
			String[] args = call.contains( ":" ) ? call.split( ":", 2 )[ 1 ].split( "," ) : new String[ 0 ];
			if ( name.equals( "wait" ) ) {
				// Seconds become milliseconds, so "wait:3" pumps 3000 ms. A non-number throws and
				// ends the run.
				GameHarness.pump( Long.parseLong( args[ 0 ] ) * 1000 );
				continue;
			}
			Object result = invoke( ads, game.activity, name, args );
			System.out.println( call + " -> " + result );
			// the device's part: an activity the library started comes up
			Intent started = shadowOf( game.activity ).getNextStartedActivity();
			// Only one started activity is taken after each call.
			if ( started != null ) {
				System.out.println( "started " + started.getComponent().getShortClassName() + " " + started.getExtras() );
				// The activity is built from the same intent, so it sees the extras the library
				// put on it.
				Robolectric.buildActivity( Class.forName( started.getComponent().getClassName() ).asSubclass( Activity.class ), started ).setup();
			}
			// Two seconds after each call let its callbacks and messages arrive before the next
			// call.
			GameHarness.pump( 2000 );
		}
		game.after();
	}

	/** Calls the facade method of that name whose parameters the arguments fill; an Activity or native request is supplied. */
	static Object invoke( UnityAdControl ads, Activity activity, String name, String[] args ) throws Exception
	{
		// Overloads are tried in getMethods order, and the first one that fits is called.
		for ( Method m : ads.getClass().getMethods() ) {
			if ( !m.getName().equals( name ) )
				continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] values = new Object[ types.length ];
			int a = 0;
			boolean fits = true;
			for ( int i = 0; i < types.length && fits; i++ ) {
				// Activity and ACNativeAdRequest parameters are filled here and use up no
				// argument.
				if ( types[ i ] == Activity.class )
					values[ i ] = activity;
				else if ( types[ i ] == ACNativeAdRequest.class )
					values[ i ] = new ACNativeAdRequest() {
						// The native source fills nativeAdMWX2 before it calls this.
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
			// Every argument must be used, so "f:1,2" does not match f(int). A non-number for an
			// int parameter throws instead of trying the next overload.
			if ( fits && a == args.length )
				return m.invoke( ads, values );
		}
		// Thrown when no method of that name fits the arguments.
		throw new IllegalArgumentException( "no facade call " + name + Arrays.toString( args ) );
	}
}
