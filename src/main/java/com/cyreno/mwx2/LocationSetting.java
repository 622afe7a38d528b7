/*
 * Maps three location modes to byte codes, and a static SparseArray filled from values() when the
 * class loads lets valueOf(byte) turn a code back into its constant.
 */
package com.cyreno.mwx2;

import android.util.SparseArray;

public enum LocationSetting {
	NORMAL((byte) 1), TRUNCATED((byte) 2), DISABLED((byte) 3);

	private static final byte MNECTAR_LOCATION_SETTING_NORMAL = 0x01;
	private static final byte MNECTAR_LOCATION_SETTING_TRUNCATED = 0x02;
	@SuppressWarnings("unused")
	private static final byte AD_STATUS_DISABLED = 0x03;
	private static final SparseArray<LocationSetting> MNECTAR_LOCATION_SETTING_SPARSE_ARRAY;

	static {
		MNECTAR_LOCATION_SETTING_SPARSE_ARRAY = new SparseArray<>();
		for (LocationSetting setting : LocationSetting.values()) {
			MNECTAR_LOCATION_SETTING_SPARSE_ARRAY.put(setting.getValue(), setting);
		}
	}

	private byte value;

	LocationSetting(byte value) {
		this.setValue(value);
	}

	public byte getValue() {
		return value;
	}

	private void setValue(byte value) {
		this.value = value;
	}

	/**
	 * Overloads Enum.valueOf(String) by parameter type; a code with no constant, such as 0,
	 * returns null.
	 */
	public static LocationSetting valueOf(byte value) {
		return MNECTAR_LOCATION_SETTING_SPARSE_ARRAY.get(value);
	}
}
