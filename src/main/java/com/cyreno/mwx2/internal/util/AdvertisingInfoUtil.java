package com.cyreno.mwx2.internal.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdvertisingInfoUtil {
    private AdvertisingInfoUtil() {
    }

    /**
     * The Google advertising id, else the Amazon one kept in secure settings, else null. Asks
     * Google Play services and blocks, so it must not run on the main thread.
     */
    public static AdvertiserInfo getAdvertiserInfo(final Context context) {
        try {
            // Throwable also catches a missing Play services library (NoClassDefFoundError). That
            // case falls through to the Amazon id, as does a null id.
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null)
                return new AdvertiserInfo(AdvertiserInfo.DeviceInfoType.GOOGLE, info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Throwable t) {
            Log.d("MWX2", "no Google advertising id: " + t);
        }
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final String amazonId = Settings.Secure.getString(contentResolver, "advertising_id");
            if (amazonId != null)
                return new AdvertiserInfo(AdvertiserInfo.DeviceInfoType.AMAZON, amazonId, Settings.Secure.getInt(contentResolver, "limit_ad_tracking", 0) != 0);
        } catch (Throwable t) {
            Log.d("MWX2", "no Amazon advertising id: " + t);
        }
        return null;
    }
}
