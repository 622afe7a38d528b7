package com.cyreno.mwx2.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyreno.mwx2.LocationSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class LocationService {
    private LocationService() {
    }

    /**
     * The newest last-known fix of the GPS and network providers, or null when the setting is
     * DISABLED, the app lacks the permission or there is no fix. TRUNCATED rounds both coordinates
     * to the given number of decimals.
     */
    static Location getLastKnownLocation(final Context context, final LocationSetting locationSetting, final int precision) {
        // A null setting counts as DISABLED.
        if (locationSetting == null || locationSetting == LocationSetting.DISABLED)
            return null;
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return null;
        Location best = null;
        // GPS is asked first, and the network fix replaces it only when strictly newer, so a tie
        // keeps the GPS fix. A provider that throws is skipped, not fatal.
        for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or the device has no such provider
            }
        }
        if (best != null && locationSetting == LocationSetting.TRUNCATED) {
            // Changes the returned fix in place. E.g. with precision 2, 52.126 becomes 52.13 and
            // 52.125 becomes 52.12 under HALF_DOWN. A negative precision rounds to tens or more.
            best.setLatitude(BigDecimal.valueOf(best.getLatitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
            best.setLongitude(BigDecimal.valueOf(best.getLongitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
        }
        return best;
    }
}
