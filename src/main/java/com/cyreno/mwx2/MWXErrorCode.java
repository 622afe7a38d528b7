/*
 * Lists four ad failure reasons, each pairing a byte code with a readable description, and builds
 * a static SparseArray from values() at class load so valueOf(byte) can map a code back to its
 * constant.
 */
package com.cyreno.mwx2;

import android.util.SparseArray;

public enum MWXErrorCode {
	NO_FILL((byte) 1, "No ad found."),
	SERVER_ERROR((byte) 2, "Unable to connect to mNectar AdServer."),
	INTERNAL_ERROR((byte) 3, "Unable to serve ad due to invalid internal state."),
	CANCELLED((byte) 4, "Ad request was cancelled.");

	/**
	 * These named constants repeat the codes and texts given to the constants above; the enum
	 * takes its values from the constructor arguments, not from them.
	 */
	private static final byte MNECTAR_ERROR_CODE_NO_FILL = 0x01;
	private static final byte MNECTAR_ERROR_CODE_SERVER_ERROR = 0x02;
	private static final byte MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR = 0x03;
	private static final byte MNECTAR_ERROR_CODE_CANCELLED = 0x04;

	private static final String MNECTAR_ERROR_CODE_NO_FILL_DESCRIPTION = "No ad found.";
	private static final String MNECTAR_ERROR_CODE_SERVER_ERROR_DESCRIPTION = "Unable to connect to mNectar AdServer.";
	private static final String MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR_DESCRIPTION = "Unable to serve ad due to invalid internal state.";
	private static final String MNECTAR_ERROR_CODE_CANCELLED_DESCRIPTION = "Ad request was cancelled.";

	private static final SparseArray<MWXErrorCode> MNECTAR_ERROR_CODE_SPARSE_ARRAY;

	static {
		MNECTAR_ERROR_CODE_SPARSE_ARRAY = new SparseArray<>();
		for (MWXErrorCode errorCode : MWXErrorCode.values()) {
			MNECTAR_ERROR_CODE_SPARSE_ARRAY.put(errorCode.getValue(), errorCode);
		}
	}

	private byte value;
	private String description;

	MWXErrorCode(byte value, String description) {
		this.setValue(value);
		this.setDescription(description);
	}

	public byte getValue() {
		return value;
	}

	private void setValue(byte value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Overloads Enum.valueOf(String) by parameter type; a code outside 1 to 4 returns null rather
	 * than throwing.
	 */
	public static MWXErrorCode valueOf(byte value) {
		return MNECTAR_ERROR_CODE_SPARSE_ARRAY.get(value);
	}
}
