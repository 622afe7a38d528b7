/*
 * Enumerates the five MRAID ad states, loading, default, expanded, resized and hidden. Each has a
 * byte code from 1 to 5 and a lowercase identifier. A single static table supports reverse lookup
 * by code.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum MraidState 
{
	LOADING((byte)1, "loading"),
	DEFAULT((byte)2, "default"),
	EXPANDED((byte)3, "expanded"),
	RESIZED((byte)4, "resized"),
	HIDDEN((byte)5, "hidden");

	private static final byte MRAID_STATE_LOADING = 1;
	private static final String MRAID_STATE_LOADING_INDENTIFIER = "loading";

	private static final byte MRAID_STATE_DEFAULT = 2;
	private static final String MRAID_STATE_DEFAULT_INDENTIFIER = "default";

	private static final byte MRAID_STATE_EXPANDED = 3;
	private static final String MRAID_STATE_EXPANDED_INDENTIFIER = "expanded";

	private static final byte MRAID_STATE_RESIZED = 4;
	private static final String MRAID_STATE_RESIZED_INDENTIFIER = "resized";

	private static final byte MRAID_STATE_HIDDEN = 5;
	private static final String MRAID_STATE_HIDDEN_INDENTIFIER = "hidden";

	private static final SparseArray<MraidState> MRAID_STATE_SPARSE_ARRAY = new SparseArray<>();

	static
	{
		// Enum constants are created before this block runs, so all five codes are registered.
		for(MraidState state : MraidState.values())
		{
			MRAID_STATE_SPARSE_ARRAY.put(state.getValue(), state);
		}
	}

	private byte value;
	private String identifier;

	private MraidState(final byte value, final String identifier) 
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
	 * Code 3 gives EXPANDED; codes outside 1 to 5 give null rather than an exception.
	 */
	public static MraidState valueOf(final byte value) 
	{
		return MRAID_STATE_SPARSE_ARRAY.get(value);
	}
}
