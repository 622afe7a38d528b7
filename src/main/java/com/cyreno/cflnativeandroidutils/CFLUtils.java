/*
 * Static helpers that a Unity game calls from C# to query and control the Android device through
 * the Activity in UnityPlayer.currentActivity, which every method reaches via GetContext or
 * GetCurrActivity. They cover country and user-agent lookups, settings screens, permissions,
 * display-cutout and navigation-bar geometry, Base64 string exchange with Unity, SharedPreferences
 * access and advertising-ID retrieval. Two pieces of static state are shared between calls. The
 * cached WindowInsets is filled by GetWindowInsets and read by GetAndroidSafeAreaRect. The
 * advertising ID and tracking flag are filled on a background thread by
 * RequestDeviceAdvertisingId, which then notifies Unity so the getters can be read.
 */
package com.cyreno.cflnativeandroidutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class CFLUtils
{
	private static final String TAG = "CFLUtils";
	
	/**
	 * Holds "" until RequestDeviceAdvertisingId's background thread stores a fetched ID; a failed
	 * fetch leaves the previous value.
	 */
	private static String deviceAdvertisingID = "";
	private static boolean limitAdTrackingEnabled = false;
	
	public static Context GetContext()
	{
		return UnityPlayer.currentActivity;
	}
	
	public static Activity GetCurrActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	public static String GetUserCountryCode()
	{
		return GetUserCountryCode(false);
	}
	
	/**
	 * Prefers the SIM country, then the network country, then the default locale's country,
	 * uppercased with Locale.US so results such as "US" do not depend on the device locale. Any
	 * exception from telephony is swallowed so the locale fallback still runs.
	 */
	public static String GetUserCountryCode(boolean ignoreTelephony)
	{
		if(!ignoreTelephony)
		{
			try
			{
				TelephonyManager teleMgr = ((TelephonyManager) CFLUtils.GetContext().getSystemService(Context.TELEPHONY_SERVICE));
				
				String simCountryISO = teleMgr.getSimCountryIso();
				// Only a two-letter code is accepted; null or empty values fall through to the
				// next source.
				if(simCountryISO!= null && simCountryISO.length() == 2)
				{
					// make uppercase before returning
					return simCountryISO.toUpperCase(Locale.US);
				}
				else if(teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // if not cdma
				{
					String networkCountryISO = teleMgr.getNetworkCountryIso();
					if(networkCountryISO != null && networkCountryISO.length() == 2)
					{
						// make uppercase before returning
						return networkCountryISO.toUpperCase(Locale.US);
					}
				}
			}
			catch(Throwable e)
			{
			}
		}
		
		// The locale country can be empty, and an empty string is then returned rather than null.
		String localeCountry = Locale.getDefault().getCountry();
		if(localeCountry != null)
		{
			return localeCountry.toUpperCase(Locale.US);
		}
		
		// No geographical location
		return null;
	}
	
	
	public static String GetUserAgentString()
	{
		Context context = GetContext();

		// From API 17 the static default user agent is available without creating a WebView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return GetUserAgentString(context);
		else
		{
			try
			{
				Constructor<WebSettings> c = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
				c.setAccessible(true); // Use reflection to ensure no private/protected constructor error
				try
				{
					return c.newInstance(context, null).getUserAgentString();
				}
				finally
				{
					// Accessibility is reset even when construction throws, so the shared
					// Constructor object is not left accessible.
					c.setAccessible(false);
				}
			}
			catch(Exception e)
			{
			}
			
			// Last resort when reflection fails: a real WebView is built just to read its
			// settings.
			WebView webView = new WebView(context);
			return webView.getSettings().getUserAgentString();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static String GetUserAgentString(Context context)
	{
		return WebSettings.getDefaultUserAgent(context);
	}
	
	public static void OpenAppSettingsPage()
	{
		Intent intent = new Intent();
		intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
		Uri uri = Uri.fromParts("package", CFLUtils.GetContext().getPackageName(), null);
		intent.setData(uri);
		CFLUtils.GetContext().startActivity(intent);
	}

	public static void OpenAppNotificationsPage()
	{
		// The notification settings only make sense on Lollipop+
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// On older devices, just open the app settings page
			OpenAppSettingsPage();
			return;
		}

		// Class UnityPlayer contains several public variables, including an Activity called "currentActivity":
		Activity activity = CFLUtils.GetCurrActivity();
		Intent intent = new Intent();

		// If the API level is Oreo (8.0) or above, open Notifications page
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
		{
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", activity.getPackageName());
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		}
		else
		{
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
		}
		activity.startActivity(intent);
	}

	public static void SetShouldDrawPastSafeAreas()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Activity activity = CFLUtils.GetCurrActivity();
			// Window attributes and view flags are changed on the UI thread, since this may be
			// called from Unity's thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Activity activity = CFLUtils.GetCurrActivity();
					Window window = activity.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					// SHORT_EDGES lets the content extend into a cutout along the short edges of
					// the screen.
					lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(lp);
					// Lay the content out behind the status bar
					window.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				}
			});
		}
	}
	
	/**
	 * Cache of the root window insets, filled lazily by GetWindowInsets; while it is null,
	 * GetAndroidSafeAreaRect returns its input unchanged.
	 */
	public static WindowInsets currentWindowInsets;

	@TargetApi(Build.VERSION_CODES.P)
	public static int[] GetAndroidSafeAreaRect(int x, int y, int width, int height)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// DisplayCutout.getSafeInsetLeft() API added in 28
			// DisplayCutout.getSafeInsetTop() API added in 28
			// DisplayCutout.getSafeInsetBottom() API added in 28
			// DisplayCutout.getSafeInsetRight() API added in 28
			WindowInsets windowInsets = CFLUtils.currentWindowInsets;
			if(windowInsets != null)
			{
				// WindowInsets.getDisplayCutout() API added in 28
				DisplayCutout displayCutout = windowInsets.getDisplayCutout();
				if(displayCutout != null)
				{
					int right = x + width;
					int top = y + height;
					
					x += displayCutout.getSafeInsetLeft();
					// The bottom inset raises the lower edge and the top inset lowers the upper
					// edge, matching the bottom-origin coordinates.
					y += displayCutout.getSafeInsetBottom();
					right -= displayCutout.getSafeInsetRight();
					top -= displayCutout.getSafeInsetTop();
					
					width = right - x;
					height = top - y;
				}
			}
		}
		return new int[] { x, y, width, height };
	}
	
	public static boolean HasPermission(String permission)
	{
		Context context = CFLUtils.GetContext();
		// Without a current activity, the permission is reported as not granted.
		if(context == null)
		{
			return false;
		}
		boolean result = false;
		// From API 23 runtime permissions need a self-check; earlier, install-time grants are
		// checked against this app's package name.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android 23
		{
			int checkSelfPermissionStatus = ActivityCompat.checkSelfPermission(CFLUtils.GetContext(), permission);
			result = (checkSelfPermissionStatus == PackageManager.PERMISSION_GRANTED);
		}
		else
		{
			int checkPermissionStatus = CFLUtils.GetContext().getPackageManager().checkPermission(permission, CFLUtils.GetContext().getPackageName());
			result = (checkPermissionStatus == PackageManager.PERMISSION_GRANTED);
		}
		return result;
	}
	
	public static boolean ShouldAskForPermission(String permission)
	{
		// True only on API 23+ when the system says a rationale should be shown; before API 23
		// permissions are granted at install, so false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CFLUtils.GetContext() != null)
		{
			Activity activity = CFLUtils.GetCurrActivity();
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		else
		{
			return false;
		}
	}
	
	public static int GetTargetSDKVersion()
	{
		// Defaults to the device's SDK level and is replaced by the app's target SDK when the
		// package lookup succeeds.
		int sdkVersion = Build.VERSION.SDK_INT;
		try
		{
			PackageInfo info = CFLUtils.GetContext().getPackageManager().getPackageInfo(CFLUtils.GetContext().getPackageName(), 0);
			sdkVersion = info.applicationInfo.targetSdkVersion;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.toString());
		}
		return sdkVersion;
	}
	
	/**
	 * Returns the next power of two (never less).
	 */
	public static int RoundUpToNextPowerOf2(int value)
	{
		// Computes 2 to the ceiling of log2(value). Example: value 5 gives log2 about 2.32, ceil
		// 3, 1<<3 = 8; value 8 gives 3 and returns 8.
		return 1 << (int) Math.ceil(Math.log(value) / Math.log(2));
	}
	
	/**
	 * Halves inSampleSize until it is no longer above reqSampleSize, doubling the factor each
	 * time. Example: 1000 and 200 go 500 (factor 2), 250 (4), 125 (8), so the result is 8. If the
	 * input is already at or below the requested size, the result is 1.
	 */
	public static int GetResampleFactor(int inSampleSize, int reqSampleSize)
	{
		int factor = 1;
		while(inSampleSize > reqSampleSize && inSampleSize != 0 )
		{
			inSampleSize /= 2;
			factor *= 2;
		}
		return factor;
	}
	
	/**
	 * Inverse of EncodeStringForUnity: Base64 text to UTF-8 string. Malformed input is logged and
	 * yields "".
	 */
	public static String DecodeStringFromUnity(String fromUnity)
	{
		try
		{
			byte[] byteArray = Base64.decode(fromUnity, Base64.DEFAULT);
			return new String(byteArray, "UTF8");
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception while decoding string from Unity: " + fromUnity, e);
			return "";
		}
	}
	
	/**
	 * Encodes UTF-8 bytes as Base64 so arbitrary text passes to Unity as plain ASCII. Example:
	 * "hi" becomes "aGk=" followed by a newline, since DEFAULT adds line breaks.
	 */
	public static String EncodeStringForUnity(String fromNative)
	{
		try
		{
			byte[] data = fromNative.getBytes("UTF8");
			return Base64.encodeToString(data, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception while encoding string for Unity: " + fromNative, e);
			return "";
		}
	}
	
	public static boolean IsDontKeepActivitiesOn()
	{
		int setting = 0;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			// The setting defaults to 0 when absent, and only a value of exactly 1 counts as on.
			setting = Settings.System.getInt(CFLUtils.GetContext().getApplicationContext().getContentResolver(),
											 Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		}
		else
		{
			setting = Settings.System.getInt(CFLUtils.GetContext().getApplicationContext().getContentResolver(),
											 Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		}

		return setting == 1;
	}
	
	public static boolean isDeviceGo()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 )
		{
			// FEATURE_RAM_LOW is only queryable from API 27; earlier devices are reported as not
			// low-RAM.
			return CFLUtils.GetContext().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
		}
		else
		{
			return false;
		}
	}
	
	public static void OpenDeveloperOptionsScreen()
	{
		Intent developerOptionsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		// NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
		developerOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		CFLUtils.GetContext().startActivity(developerOptionsIntent);
	}
	
	/**
	 * Returns null when there is no current activity; otherwise the private preferences file named
	 * by key.
	 */
	public static SharedPreferences GetSharedPreferences(String key)
	{
		if(GetContext() == null)
		{
			return null;
		}
		
		return GetContext().getSharedPreferences(key, Context.MODE_PRIVATE);
	}
	
	public static void ClearSharedPreferences(String key)
	{
		if(GetContext() == null)
		{
			return;
		}
		
		SharedPreferences prefs = GetSharedPreferences(key);
		// commit writes synchronously, so the file is cleared before this returns.
		prefs.edit().clear().commit();
	}
	
	/**
	 * Returns null when the activity, file or key is missing; otherwise the stored string is
	 * Base64-encoded for Unity, which must decode it.
	 */
	public static String GetSharedPreferencesStringSanitized(String sharedPrefs, String key)
	{
		SharedPreferences prefs = GetSharedPreferences(sharedPrefs);
		String value = null;
		if(prefs != null)
		{
			value = prefs.getString(key, null);
		}
		if(value != null)
		{
			value = EncodeStringForUnity(value);
		}
		return value;
	}
	
	// On devices with Software Navigation Buttons,
	// Display size will be less than actual size.
	public static boolean IsSoftNavigationBar()
	{
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			return false;
		}
		
		Point dispSize = new Point();
		Point realSize = new Point();
		
		try
		{
			Display display = ( (WindowManager) GetContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
			
			display.getSize( dispSize );
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
			{
				display.getRealSize( realSize );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "Exception checking for navigation bar", e );
		}
		
		// If the lookup threw, realSize stays 0x0, so this returns false.
		if ( dispSize.x < realSize.x || dispSize.y < realSize.y )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Reports Chrome OS when any one of three signals is present: the ARC management feature, a
	 * device name with a "cheets" suffix or prefix, or the PC hardware type. Exceptions are logged
	 * and give false.
	 */
	public static boolean IsRunningOnChromeOS()
	{
		try
		{
			// If ARC is running, we're definitely on Chrome OS
			if ( GetContext().getPackageManager().hasSystemFeature( "org.chromium.arc.device_management" ) )
			{
				return true;
			}
			
			// Recent ARC images also have this attribute
			if ( Build.DEVICE != null && Build.DEVICE.matches( ".+_cheets|cheets_.+" ) )
			{
				return true;
			}
			
			// If it doesn't have PC mode, then it's not a Chromebook
			if ( GetContext().getPackageManager().hasSystemFeature( "android.hardware.type.pc" ) )
			{
				return true;
			}
		}
		catch ( Exception e )
		{
			Log.e( TAG, "Error checking from Chrome OS", e );
		}
		
		return false;
	}
	
	public static void DebugCrashApp()
	{
		Log.e( TAG, "DebugCrashApp() called on Android." );
		Activity activity = GetCurrActivity();
		// The crash is raised on the UI thread so the exception is uncaught there and takes down
		// the app.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				DebugCrashAndroidApp();
			}
		} );
	}
	public static void DebugCrashAndroidApp()
	{
		Log.e( TAG, "DebugCrashAndroidApp() called. Forcing an index out of bounds crash." );
		int[] intArray = { 0 };
		// Reading index 100 of a one-element array throws ArrayIndexOutOfBoundsException, so the
		// next log line is not reached.
		int outOfBoundsVal = intArray[100];
		Log.e( TAG, "Index out of bounds crash: " + outOfBoundsVal ); // Should never get here
	}
	
	public static void ClearDefaultSharedPreferences()
	{
		if ( GetContext() == null )
		{
			return;
		}
		
		PreferenceManager.getDefaultSharedPreferences( GetContext() ).edit().clear().commit();
	}
	
	// It is the responsibility of the caller to ensure the string value is encoded as a UTF-8 string.
	public static void SetDefaultSharedPreferencesString( String key, String utf8StringValue )
	{
		if ( GetContext() == null )
		{
			return;
		}
		
		// apply writes asynchronously, unlike the commit used by the clear methods.
		PreferenceManager.getDefaultSharedPreferences( GetContext() ).edit().putString( key, utf8StringValue ).apply();
	}
	
	public static String GetAmazonAdvertisingID()
	{
		try
		{
			// Reads the secure "advertising_id" setting; it returns null if the setting is absent,
			// and any error also gives null.
			return Settings.Secure.getString(CFLUtils.GetContext().getApplicationContext().getContentResolver(), "advertising_id");
		}
		catch(Throwable th)
		{
		}
		return null;
	}
	
	public static boolean GetAmazonLimitAdTrackingPreference()
	{
		try
		{			
			// getInt without a default throws when the setting is absent, which is caught and
			// reported as false; any non-zero value means tracking is limited.
			return (Settings.Secure.getInt(CFLUtils.GetContext().getApplicationContext().getContentResolver(), "limit_ad_tracking") != 0);
		}
		catch(Settings.SettingNotFoundException e)
		{
			
		}
		
		return false;
	}
	
	public static void RequestDeviceAdvertisingId()
	{
		// The advertising-ID lookup blocks, so it runs on a new thread rather than the caller's.
		new Thread(new Runnable()
		{
			public void run()
			{

		        try
		        {
		          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetContext());
		          String myAdId = adInfo.getId();
		          Boolean isLAT = adInfo.isLimitAdTrackingEnabled();
		          deviceAdvertisingID = myAdId;
		          limitAdTrackingEnabled = isLAT;
		        }
		        catch(Throwable th)
		        {
		        }
		        
		        // Sent whether or not the lookup succeeded, so Unity always receives a reply; on
		        // failure it carries the previous ID, "" at first.
		        SendDeviceAdvertisingIdReadyMessage();
			}
		}
		).start();
	}
	
	/**
	 * Valid only after Unity has received OnDeviceAdvertisingId; before that it returns "".
	 * Returns null without a current activity.
	 */
	public static String GetDeviceAdvertisingId()
	{
		if ( GetContext() == null )
		{
			return null;
		}
		
		return deviceAdvertisingID;
	}
	
	public static boolean IsLimitAdTrackingEnabled()
	{
		if ( GetContext() == null )
		{
			return false;
		}
		
		return limitAdTrackingEnabled;
	}
	
	public static void SendDeviceAdvertisingIdReadyMessage()
	{
		// Delivers the ID string to the OnDeviceAdvertisingId method of the Unity GameObject named
		// AnalyticsManager.
		UnityPlayer.UnitySendMessage("AnalyticsManager", "OnDeviceAdvertisingId", deviceAdvertisingID);	
	}

	/**
	 * Below API 28 returns null. Otherwise it caches the decor view's root insets on first success
	 * and returns their text form. While the view has no insets yet it returns "", and the next
	 * call tries again.
	 */
	public static String GetWindowInsets()
	{
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P )
		{
			return null;
		}
		
		if ( CFLUtils.currentWindowInsets == null )
		{
			Activity activity = CFLUtils.GetCurrActivity();
			View view = activity.getWindow().getDecorView();
			CFLUtils.currentWindowInsets = view.getRootWindowInsets();
		}
		
		if ( CFLUtils.currentWindowInsets == null )
		{
			return "";
		}
		else
		{
			return CFLUtils.currentWindowInsets.toString();
		}
	}

}
