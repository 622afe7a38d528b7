/*
 * Supplies device, network and app details for ad requests and keeps a stored ID per ad host. A
 * single instance is shared through getInstance. Its constructor reads build info, app version,
 * operator and country once, while orientation, screen metrics, location, time zone and network
 * type are read fresh on each call. The advertising identifier is fetched lazily on the first call
 * to getUserIdentifier or isDoNotTrack. The per-host IDs live in static storage, an in-memory map
 * backed by private SharedPreferences, reached through MWXSettings.context, and they work only
 * after that context has been set.
 */
package com.cyreno.mwx2.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

// device and app details sent with ad requests
public final class RequestData {
    private static volatile RequestData REQUEST_DATA;

    /**
     * mwxID is the random ID returned while ad tracking is limited; it is created once per
     * process. userAgent is fetched once and then shared.
     */
    private static String mwxID, userAgent;
    /**
     * This map is a cache in front of the "MWMWXID2" preferences and is keyed by bare host name.
     */
    private static HashMap<String, String> MWXIDs = new HashMap<String, String>();

    private boolean isUserIdentifierSet;
    private boolean doNotTrack = false;
    private final Context context;

    private String userIdentifier;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceProduct;

    private String networkOperator;
    private String isoCountryCode;
    private String networkOperatorName;
    private String appVersion;

    private RequestData(final Context _context) {
        // The application context is kept rather than the caller's context.
        context = _context.getApplicationContext();

        if (userAgent == null)
            setUserAgent(context);

        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        deviceProduct = Build.PRODUCT;

        appVersion = getAppVersion(_context);

        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            networkOperator = telephonyManager.getNetworkOperator();
            // On CDMA phones with a ready SIM, the SIM operator replaces the network operator.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                    telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                networkOperator = telephonyManager.getSimOperator();
            isoCountryCode = telephonyManager.getNetworkCountryIso();
            // When the network reports no country, the device locale's country is used instead.
            if (isoCountryCode == null || isoCountryCode.length() == 0)
                isoCountryCode = Locale.getDefault().getCountry();
            try {
                // If reading the operator name throws SecurityException, the name is left null.
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } catch (SecurityException e) {
                networkOperatorName = null;
            }
        }
    }

    /**
     * Double-checked locking; REQUEST_DATA is volatile, so no thread sees it half built.
     */
    public static RequestData getInstance(final Context _context) {
        // Only the context of the very first call builds the instance; every later call gets that
        // same instance whatever context it passes.
        RequestData requestData = REQUEST_DATA;
        if (requestData == null) {
            synchronized (RequestData.class) {
                requestData = REQUEST_DATA;
                if (requestData == null) {
                    requestData = new RequestData(_context);
                    REQUEST_DATA = requestData;
                }
            }
        }
        return requestData;
    }

    /**
     * Writes only when no valid ID is stored for the host. A 36-character ID that is not all zeros
     * or all ones is kept, and a new one is ignored. Prefs and the cache are keyed by the bare host,
     * as getMWXID looks it up.
     */
    public static void storeMWXID(String hostName, String _mwxID) {
        hostName = hostName.replaceFirst("(?i)^https?://", "").replaceFirst("/.*", "");
        String prevMWXID = getMWXID(hostName);
        // already have an identical one, so just return
        if (prevMWXID != null && prevMWXID.equals(_mwxID))
            return;
        // Without the global context nothing is written, not even to the in-memory cache.
        if (MWXSettings.context == null)
            return;
        try {
            if (prevMWXID != null &&
                    !prevMWXID.equals("00000000-0000-0000-0000-000000000000") &&
                    !prevMWXID.equals("11111111-1111-1111-1111-111111111111") &&
                    prevMWXID.length() == 36) {
                Log.i("MWX2", "already have a valid MWID, ignore new one");
                return;
            }
            SharedPreferences settings = MWXSettings.context.getSharedPreferences("MWMWXID2", MWXSettings.context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(hostName, _mwxID);
            editor.commit();
            // The cache is updated only after commit has written the value synchronously.
            MWXIDs.put(hostName, _mwxID);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Strips the scheme and path the same way storeMWXID does. It checks the cache first, then the
     * preferences. A value read from the preferences is not added to the cache, so later calls
     * read the preferences again. It returns null when neither holds the host or when the global
     * context is unset.
     */
    public static String getMWXID(String hostName) {
        if (hostName.toLowerCase().startsWith("https://"))
            hostName = hostName.substring(8);
        else if (hostName.toLowerCase().startsWith("http://"))
            hostName = hostName.substring(7);
        int firstSlash = hostName.indexOf("/");
        if (firstSlash > -1)
            hostName = hostName.substring(0, firstSlash);
        String mwxID = MWXIDs.get(hostName);
        if (mwxID == null) {
            try {
                if (MWXSettings.context == null)
                    return null;
                SharedPreferences settings = MWXSettings.context.getSharedPreferences("MWMWXID2", MWXSettings.context.MODE_PRIVATE);
                mwxID = settings.getString(hostName, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return mwxID;
    }

    public static String getProdMWXID() {
        // Looks up the ID stored for the fixed production host.
        return getMWXID("api.prod.mwx.ext.cyreno.com");
    }

    /**
     * The advertiser info is fetched once, under this instance's lock. If it is null,
     * userIdentifier stays null and doNotTrack stays false. When tracking is limited, the random
     * static ID is returned instead of the advertising ID.
     */
    public synchronized String getUserIdentifier() {
        if (!isUserIdentifierSet) {
            final AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);

            if (advertiserInfo != null) {
                // The identifier is the device-info type's prefix joined directly to the
                // advertiser ID.
                userIdentifier = advertiserInfo.getDeviceInfoType().getIdentifier() + advertiserInfo.getAdvertiserId();
                doNotTrack = advertiserInfo.isLimitAdTrackingEnabled();
            }
            isUserIdentifierSet = true;
        }

        if (doNotTrack) {
            if (mwxID == null)
                mwxID = "mopub:" + UUID.randomUUID().toString();
            return mwxID;
        }
        return userIdentifier;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * A failure leaves userAgent null, so a later call tries again.
     */
    public static void setUserAgent(final Context context) {
        try {
            if (userAgent != null)
                return;

            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    /**
     * The configuration orientation is mapped to one letter: "l" for landscape, "p" for portrait,
     * and "u" for anything else.
     */
    public String getOrientation() {
        String orientation;
        final int currentOrientation = context.getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "l";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "p";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                orientation = "u";
                break;
        }
        return orientation;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics give the full display size, including areas drawn under the system bars.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public float getDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.density;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getLocation() {
        final Location lastKnownLocation = LocationService.getLastKnownLocation(context, MWXSettings.getLocationSetting(), MWXSettings.getLocationPrecision());

        // Locale.US guarantees a dot as decimal separator, for example "52.5,13.4"; the result is
        // an empty string when no location is known.
        return lastKnownLocation != null ? String.format(Locale.US, "%s,%s", String.valueOf(lastKnownLocation.getLatitude()), String.valueOf(lastKnownLocation.getLongitude())) : "";
    }

    public String getTimeZone() {
        // The "Z" pattern yields the offset in effect right now, for example "+0100", so it
        // follows daylight saving.
        final SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public NetworkType getNetworkType() {
        // The value -1 remains when the permission is missing or no network is active, and
        // toNetworkType turns it into WIFI.
        int networkType = -1;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null)
                networkType = networkInfo.getType();
        }

        return NetworkType.toNetworkType(networkType);
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns null if the package info can't be read.
     */
    private static String getAppVersion(final Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isDoNotTrack() {
        // Triggers the one-time advertiser lookup so that doNotTrack is filled before it is read.
        if (!isUserIdentifierSet) {
            getUserIdentifier();
        }
        return doNotTrack;
    }

    public Context getContext() {
        return context;
    }
}
