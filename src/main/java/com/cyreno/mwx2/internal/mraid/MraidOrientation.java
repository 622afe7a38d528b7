/*
 * Translates MRAID orientation values between byte codes 1 to 3 and the strings "portrait",
 * "landscape" and "none". Two static tables filled from values() back the byte lookup valueOf and
 * the string lookup forValue. Both return null on a miss.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public enum MraidOrientation
{
	PORTRAIT((byte)1, "portrait"),
	LANDSCAPE((byte)2, "landscape"),
	NONE((byte)3, "none");

	private static final byte MRAID_ORIENTATION_PORTRAIT = 1;
	private static final String MRAID_ORIENTATION_PORTRAIT_IDENTIFIER = "portrait";

	private static final byte MRAID_ORIENTATION_LANDSCAPE = 2;
	private static final String MRAID_ORIENTATION_LANDSCAPE_IDENTIFIER = "landscape";

	private static final byte MRAID_ORIENTATION_NONE = 3;
	private static final String MRAID_ORIENTATION_NONE_IDENTIFIER = "none";

	private static final SparseArray<MraidOrientation> MRAID_ORIENTATION_SPARSE_ARRAY =
			new SparseArray<>();
	private static final Map<String, MraidOrientation> MRAID_ORIENTATION_IDENTIFIER_MAP =
			new HashMap<>();

	static
	{
		// Runs after all three constants exist, so each one lands in both tables.
		for(MraidOrientation orientation : MraidOrientation.values())
		{
			MRAID_ORIENTATION_SPARSE_ARRAY.put(orientation.getValue(), orientation);
			MRAID_ORIENTATION_IDENTIFIER_MAP.put(orientation.getIdentifier(), orientation);
		}
	}

	private byte value;
	private String identifier;

	private MraidOrientation(final byte value, final String identifier)
	{
		setValue(value);
		setIdentifier(identifier);
	}

	public byte getValue()
	{
		return value;
	}

	private void setValue(final byte value)
	{
		this.value = value;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	private void setIdentifier(final String identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * Unlike the generated valueOf(String), this returns null for an unknown code such as 0 or 4
	 * instead of throwing.
	 */
	public static MraidOrientation valueOf(final byte value)
	{
		return MRAID_ORIENTATION_SPARSE_ARRAY.get(value);
	}

	/**
	 * Exact, case-sensitive match: "none" gives NONE, while "None" gives null.
	 */
	public static MraidOrientation forValue(final String identifier)
	{
		return MRAID_ORIENTATION_IDENTIFIER_MAP.get(identifier);
	}
}
