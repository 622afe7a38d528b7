package com.cyreno.mwx2.internal;

/**
 * The device's advertising id, where it came from, and whether the user limited ad tracking.
 */
public final class AdvertiserInfo {
    public enum DeviceInfoType {
        /**
         * For example, a Google id is sent as "ifa:" followed by the id.
         */
        GOOGLE("ifa:"),
        AMAZON("amzn:");

        private final String identifier;

        DeviceInfoType(final String identifier) {
            this.identifier = identifier;
        }

        /**
         * The prefix put before the id in the request's user identifier.
         */
        public String getIdentifier() {
            return identifier;
        }
    }

    private final DeviceInfoType deviceInfoType;
    private final String advertiserId;
    private final boolean limitAdTrackingEnabled;

    /**
     * Values are kept as given; nothing here checks for a null or empty id.
     */
    public AdvertiserInfo(final DeviceInfoType deviceInfoType, final String advertiserId, final boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public DeviceInfoType getDeviceInfoType() {
        return deviceInfoType;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
