/*
 * Maps connection kinds to one-byte codes. Each constant carries its byte, and a static
 * SparseArray filled from values() answers valueOf(byte). toNetworkType folds Android
 * ConnectivityManager type numbers into MOBILE or WIFI.
 */
package com.cyreno.mwx2.internal;

import android.net.ConnectivityManager;
import android.util.SparseArray;

public enum NetworkType {
    UNKNOWN((byte) 0x00),
    ETHERNET((byte) 0x01),
    WIFI((byte) 0x02),
    MOBILE((byte) 0x03);

    private static final byte NETWORK_TYPE_UNKNOWN = 0x00;
    private static final byte NETWORK_TYPE_ETHERNET = 0x01;
    private static final byte NETWORK_TYPE_WIFI = 0x02;
    private static final byte NETWORK_TYPE_MOBILE = 0x03;

    private static final SparseArray<NetworkType> NETWORK_TYPE_SPARSE_ARRAY = new SparseArray<NetworkType>();
    static {
        for (NetworkType networkType : NetworkType.values()) {
            NETWORK_TYPE_SPARSE_ARRAY.put(networkType.getValue(), networkType);
        }
    }

    private byte value;

    private NetworkType(final byte value) {
        setValue(value);
    }

    public byte getValue() {
        return value;
    }

    private void setValue(final byte value) {
        this.value = value;
    }

    /**
     * A byte with no matching constant, such as 0x04, returns null.
     */
    public static NetworkType valueOf(final byte networkType) {
        return NETWORK_TYPE_SPARSE_ARRAY.get(networkType);
    }

    /**
     * Only the five mobile types give MOBILE. Every other value gives WIFI, including ethernet and
     * -1 for no active network, so UNKNOWN and ETHERNET are never returned here.
     */
    public static NetworkType toNetworkType(final int value) {
        switch (value) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL: {
                return NetworkType.MOBILE;
            }
        }

        return NetworkType.WIFI;
    }
}
