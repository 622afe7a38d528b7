/*
 * Checks the static CFLUtils helpers against a Robolectric activity that is set as
 * UnityPlayer.currentActivity, and reads their effects back through Robolectric shadows: started
 * intents, window attributes, shared preferences, settings and package features. setUp resets the
 * static state that the helpers read or write. Without that reset, a capture from one test could
 * leak into the next. Each test then calls the helpers directly, and the background advertising
 * lookup is polled until it reports back through UnityPlayer.sent.
 */
package com.cyreno.cflnativeandroidutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CFLUtils as the Unity game calls it, with UnityPlayer.currentActivity set. */
@RunWith( RobolectricTestRunner.class )
public class CFLUtilsTest
{
	Activity activity;

	@Before
	public void setUp()
	{
		// A fresh activity per test means that started intents, permissions and preferences from
		// an earlier test are not seen.
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.sent.clear();
		CFLUtils.currentWindowInsets = null; // statics outlive a test in this JVM
	}

	@Test
	public void theGameCallsEachUtility() throws Exception
	{
		assertEquals( Locale.getDefault().getCountry(), CFLUtils.GetUserCountryCode() );
		assertFalse( CFLUtils.GetUserAgentString().isEmpty() );
		CFLUtils.OpenAppSettingsPage();
		CFLUtils.OpenAppNotificationsPage();
		CFLUtils.OpenDeveloperOptionsScreen();
		// getNextStartedActivity hands back the most recently started intent first, so the three
		// intents are checked in the reverse order of the three calls above.
		assertEquals( Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf( activity ).getNextStartedActivity().getAction() );
		Intent notifications = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction() );
		assertEquals( activity.getPackageName(), notifications.getStringExtra( Settings.EXTRA_APP_PACKAGE ) );
		Intent settings = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction() );
		assertEquals( "package:" + activity.getPackageName(), settings.getDataString() );

		CFLUtils.SetShouldDrawPastSafeAreas();
		assertEquals( WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				activity.getWindow().getAttributes().layoutInDisplayCutoutMode );
		assertTrue( CFLUtils.GetWindowInsets().startsWith( "WindowInsets{" ) );
		// With no captured insets, the test expects the rectangle passed in to come back
		// unchanged.
		assertArrayEquals( new int[] { 0, 0, 1080, 2280 }, CFLUtils.GetAndroidSafeAreaRect( 0, 0, 1080, 2280 ) );
		assertEquals( 34, CFLUtils.GetTargetSDKVersion() ); // the manifest's targetSdkVersion
		assertFalse( CFLUtils.IsDontKeepActivitiesOn() );
		assertFalse( CFLUtils.isDeviceGo() );
		assertFalse( CFLUtils.IsSoftNavigationBar() );
		assertFalse( CFLUtils.IsRunningOnChromeOS() );
		assertNull( CFLUtils.GetAmazonAdvertisingID() );
		assertFalse( CFLUtils.GetAmazonLimitAdTrackingPreference() );

		CFLUtils.SetDefaultSharedPreferencesString( "name", "Ünity" );
		assertEquals( "Ünity", PreferenceManager.getDefaultSharedPreferences( activity ).getString( "name", null ) );
		CFLUtils.ClearDefaultSharedPreferences();
		assertTrue( PreferenceManager.getDefaultSharedPreferences( activity ).getAll().isEmpty() );

		// No Google Play services here: the lookup fails and the game still gets its message.
		CFLUtils.RequestDeviceAdvertisingId();
		// Polls at most 100 times, 50 ms apart, so the background lookup has about five seconds to
		// post its message before the assertion below fails.
		for( int i = 0; i < 100 && UnityPlayer.sent.isEmpty(); i++ )
			Thread.sleep( 50 );
		// Each sent entry is the object name, the method name and the message, and a failed lookup
		// is expected to send an empty id.
		assertArrayEquals( new String[] { "AnalyticsManager", "OnDeviceAdvertisingId", "" }, UnityPlayer.sent.get( 0 ) );
		assertEquals( "", CFLUtils.GetDeviceAdvertisingId() );
		assertFalse( CFLUtils.IsLimitAdTrackingEnabled() );
	}

	@Test
	public void countryComesFromSimThenNetworkThenLocale()
	{
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE );
		shadowOf( telephony ).setNetworkCountryIso( "de" );
		// With only a network country set, its lowercase ISO code comes back uppercased.
		assertEquals( "DE", CFLUtils.GetUserCountryCode() );
		shadowOf( telephony ).setSimCountryIso( "fr" );
		// Once a SIM country is also set, it wins over the network country.
		assertEquals( "FR", CFLUtils.GetUserCountryCode() );
		// Passing true is expected to ignore both telephony values and give the locale's country.
		assertEquals( Locale.getDefault().getCountry(), CFLUtils.GetUserCountryCode( true ) );
	}

	@Test
	public void unityStringsRoundTrip()
	{
		String text = "Größe 100€ ✓";
		assertEquals( text, CFLUtils.DecodeStringFromUnity( CFLUtils.EncodeStringForUnity( text ) ) );
		// Input that is not base64 is expected to give an empty string, not an exception.
		assertEquals( "", CFLUtils.DecodeStringFromUnity( "not base64!" ) );
	}

	@Test
	public void powerOfTwoAndResampleFactor()
	{
		assertEquals( 1, CFLUtils.RoundUpToNextPowerOf2( 1 ) );
		assertEquals( 8, CFLUtils.RoundUpToNextPowerOf2( 8 ) );
		// A value already a power of two stays as it is; 9 is rounded up to 16.
		assertEquals( 16, CFLUtils.RoundUpToNextPowerOf2( 9 ) );
		assertEquals( 4, CFLUtils.GetResampleFactor( 1000, 300 ) );
		assertEquals( 1, CFLUtils.GetResampleFactor( 300, 300 ) );
	}

	@Test
	public void sanitizedPreferenceIsEncodedAndClearable()
	{
		// A missing key gives null rather than an encoded empty string.
		assertNull( CFLUtils.GetSharedPreferencesStringSanitized( "game", "nick" ) );
		CFLUtils.GetSharedPreferences( "game" ).edit().putString( "nick", "Zoë" ).commit();
		String sanitized = CFLUtils.GetSharedPreferencesStringSanitized( "game", "nick" );
		// The sanitized value is in the Unity encoding, so decoding it gives back the stored text
		// with its accent.
		assertEquals( "Zoë", CFLUtils.DecodeStringFromUnity( sanitized ) );
		CFLUtils.ClearSharedPreferences( "game" );
		assertNull( CFLUtils.GetSharedPreferencesStringSanitized( "game", "nick" ) );
	}

	@Test
	public void permissionsFollowGrantAndRationale()
	{
		String camera = Manifest.permission.CAMERA;
		assertFalse( CFLUtils.HasPermission( camera ) );
		// An ungranted permission with no rationale flag is still reported as not worth asking.
		assertFalse( CFLUtils.ShouldAskForPermission( camera ) );
		shadowOf( activity.getPackageManager() ).setShouldShowRequestPermissionRationale( camera, true );
		assertTrue( CFLUtils.ShouldAskForPermission( camera ) );
		shadowOf( activity.getApplication() ).grantPermissions( camera );
		assertTrue( CFLUtils.HasPermission( camera ) );
		// With no current activity, both checks are expected to answer false rather than throw.
		UnityPlayer.currentActivity = null;
		assertFalse( CFLUtils.HasPermission( camera ) );
		assertFalse( CFLUtils.ShouldAskForPermission( camera ) );
	}

	@Test
	public void safeAreaTakesTheCutoutOffEachEdge()
	{
		DisplayCutout cutout = new DisplayCutout( Insets.of( 10, 80, 20, 30 ), null, null, null, null );
		// Insets.of takes left, top, right and bottom, so x = 0+10, y = 0+30, width = 1080-10-20 =
		// 1050 and height = 2280-80-30 = 2170.
		CFLUtils.currentWindowInsets = new WindowInsets.Builder().setDisplayCutout( cutout ).build();
		// y runs upward: the bottom inset raises y, the top inset lowers the top edge
		assertArrayEquals( new int[] { 10, 30, 1050, 2170 }, CFLUtils.GetAndroidSafeAreaRect( 0, 0, 1080, 2280 ) );
	}

	@Test
	public void deviceFlagsFollowSettingsAndFeatures()
	{
		ContentResolver resolver = activity.getContentResolver();
		// These two Secure keys are where the Amazon advertising id and its opt-out flag are read
		// from.
		Settings.Secure.putString( resolver, "advertising_id", "amzn-1" );
		Settings.Secure.putInt( resolver, "limit_ad_tracking", 1 );
		// A device hands this moved System key on to Settings.Global; Robolectric keeps it in System.
		Settings.System.putInt( resolver, Settings.System.ALWAYS_FINISH_ACTIVITIES, 1 );
		// FEATURE_RAM_LOW is what makes isDeviceGo true, and the pc feature makes
		// IsRunningOnChromeOS true.
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_RAM_LOW, true );
		shadowOf( activity.getPackageManager() ).setSystemFeature( "android.hardware.type.pc", true );
		assertEquals( "amzn-1", CFLUtils.GetAmazonAdvertisingID() );
		assertTrue( CFLUtils.GetAmazonLimitAdTrackingPreference() );
		assertTrue( CFLUtils.IsDontKeepActivitiesOn() );
		assertTrue( CFLUtils.isDeviceGo() );
		assertTrue( CFLUtils.IsRunningOnChromeOS() );
	}
}
