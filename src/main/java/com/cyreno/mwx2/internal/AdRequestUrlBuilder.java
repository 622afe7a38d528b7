package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;

import java.util.Locale;
import java.util.Map;

/**
 * Builds the request URL for an ad unit: the endpoint with the ad unit id, the keywords, the SDK
 * versions, the ids and the device, app and network details that RequestData holds.
 */
public class AdRequestUrlBuilder {
    private final Context context;
    private final String endpoint;
    private final String adUnitId;
    private final String keywords;
    /**
     * Not final. The value set when getAdRequestUri runs is the one used.
     */
    private Map<String, String> extraParams;

    public AdRequestUrlBuilder(final Context context, final String endpoint, final String adUnitId, final String keywords) {
        this.context = context;
        this.endpoint = endpoint;
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * Added to the query as they are; null clears them.
     */
    public void setExtraParams(final Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * Reads the advertising id, which blocks on Google Play services, so this must run off the
     * main thread. Empty and missing values are left out.
     */
    public String getAdRequestUrl() {
        return getAdRequestUri().build().toString();
    }

    /**
     * Package-private, so DefaultRequestHandler can add contextual parameters before building.
     */
    Uri.Builder getAdRequestUri() {
        final RequestData requestData = RequestData.getInstance(context);
        final Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        add(builder, "id", adUnitId);
        add(builder, "q", keywords);
        add(builder, "v", MWXSettings.API_VERSION);
        add(builder, "nv", MWXSettings.SDK_VERSION);
        add(builder, "udid", requestData.getUserIdentifier());
        // Sent only as "1"; when tracking is allowed the key is left out.
        add(builder, "dnt", requestData.isDoNotTrack() ? "1" : null);
        add(builder, "mwxid", RequestData.getMWXID(endpoint));
        add(builder, "asid", MWXSettings.appSetID);
        // Always sent, since String.format writes a null part as "null", giving for example
        // "maker,null,product".
        add(builder, "dn", String.format(Locale.US, "%s,%s,%s", requestData.getDeviceManufacturer(), requestData.getDeviceModel(), requestData.getDeviceProduct()));
        add(builder, "bundle", requestData.getPackageName());
        add(builder, "av", requestData.getAppVersion());
        add(builder, "o", requestData.getOrientation());
        add(builder, "w", String.valueOf(requestData.getScreenWidth()));
        add(builder, "h", String.valueOf(requestData.getScreenHeight()));
        add(builder, "sc_a", String.valueOf(requestData.getDensity()));
        add(builder, "z", requestData.getTimeZone());
        add(builder, "ll", requestData.getLocation());
        final String networkOperator = requestData.getNetworkOperator();
        // The operator code is the 3-digit country code followed by the network code.
        if (networkOperator != null && networkOperator.length() > 3) {
            // For example, "310260" gives mcc "310" and mnc "260". Codes of three characters or
            // fewer send neither.
            add(builder, "mcc", networkOperator.substring(0, 3));
            add(builder, "mnc", networkOperator.substring(3));
        }
        add(builder, "iso", requestData.getIsoCountryCode());
        add(builder, "cn", requestData.getNetworkOperatorName());
        add(builder, "ct", String.valueOf(requestData.getNetworkType().getValue()));
        // Extras come after the built-in keys. appendQueryParameter adds rather than replaces, so
        // a repeated key appears twice.
        if (extraParams != null) {
            for (final Map.Entry<String, String> param : extraParams.entrySet())
                add(builder, param.getKey(), param.getValue());
        }
        return builder;
    }

    private static void add(final Uri.Builder builder, final String key, final String value) {
        // Null and "" are both skipped, so no key is ever sent with an empty value.
        if (value != null && !value.isEmpty())
            builder.appendQueryParameter(key, value);
    }
}
