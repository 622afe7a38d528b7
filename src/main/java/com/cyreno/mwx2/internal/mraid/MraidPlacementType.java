/*
 * Lists the two MRAID placement types, inline and interstitial, each with a byte code and a string
 * identifier. Only the byte code can be looked up; the identifier is read through getIdentifier.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum MraidPlacementType 
{
	INLINE((byte)1, "inline"),
	INTERSTITIAL((byte)2, "interstitial");

	private static final byte MRAID_PLACEMENT_TYPE_INLINE = 1;
	private static final String MRAID_PLACEMENT_TYPE_INLINE_IDENTIFIER = "inline";

	private static final byte MRAID_PLACEMENT_TYPE_INTERSTITIAL = 2;
	private static final String MRAID_PLACEMENT_TYPE_INTERSTITIAL_IDENTIFIER = "interstitial";

	private static final SparseArray<MraidPlacementType> MRAID_PLACEMENT_TYPE_SPARSE_ARRAY =
			new SparseArray<>();

	static
	{
		// Fills the byte table once at class load, after both constants are built.
		for(MraidPlacementType type : MraidPlacementType.values())
		{
			MRAID_PLACEMENT_TYPE_SPARSE_ARRAY.put(type.getValue(), type);
		}
	}

	private byte value;
	private String identifier;

	private MraidPlacementType(final byte value, final String identifier) 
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
	 * Returns null for any code other than 1 or 2.
	 */
	public static MraidPlacementType valueOf(final byte value) 
	{
		return MRAID_PLACEMENT_TYPE_SPARSE_ARRAY.get(value);
	}
}
