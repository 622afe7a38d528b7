/*
 * Gives six screen-related settings fixed byte codes from 1 to 6: the full-screen flag, forced
 * non-full-screen, action bar, support action bar, title bar and system UI visibility. The codes
 * carry no strings. valueOf maps a code back to its constant and returns null for any other code.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum ScreenState 
{
	FULL_SCREEN_FLAG((byte)1),
	FORCE_NOT_FULLSCREEN_FLAG((byte)2),
	ACTION_BAR_ENABLED((byte)3),
	SUPPORT_ACTION_BAR_ENABLED((byte)4),
	TITLE_BAR_ENABLED((byte)5),
	SYSTEM_UI_VISIBILITY((byte)6);
	
	private static final byte SCREEN_STATE_FULL_SCREEN_FLAG_FLAG = 1;
	private static final byte SCREEN_STATE_FORCE_NOT_FULLSCREEN_FLAG = 2;
	private static final byte SCREEN_STATE_ACTION_BAR_ENABLED = 3;
	private static final byte SCREEN_STATE_SUPPORT_ACTION_BAR_ENABLED = 4;
	private static final byte SCREEN_STATE_TITLE_BAR_ENABLED = 5;
	private static final byte SCREEN_STATE_SYSTEM_UI_VISIBILITY = 6;
	
	private static final SparseArray<ScreenState> SCREEN_STATE_SPARSE_ARRAY = new SparseArray<>();
	
	static
	{
		// Runs once at class load, after all six constants exist, so every code is registered.
		for(ScreenState state : ScreenState.values())
		{
			SCREEN_STATE_SPARSE_ARRAY.put(state.getValue(), state);
		}
	}
	
	private byte value;
	
	private ScreenState(final byte value) 
	{
		setValue(value);
	}

	public byte getValue() 
	{
		return value;
	}

	private void setValue(final byte value) 
	{
		this.value = value;
	}
	
	public static ScreenState valueOf(final byte value) 
	{
		return SCREEN_STATE_SPARSE_ARRAY.get(value);
	}
}
