package com.cyreno.advertising;

import java.util.Arrays;

/**
 * A byte buffer that grows as bytes are appended; the download keeps the whole response here
 * before writing it out.
 */
public class MWByteArrayBuffer
{
	private byte[] buffer;
	private int length;

	/**
	 * Starts with exactly the given capacity.
	 */
	public MWByteArrayBuffer( int capacity )
	{
		buffer = new byte[ capacity ];
	}

	public void append( byte b )
	{
		// A full buffer doubles, so capacity 4 grows to 8 when the fifth byte arrives.
		if ( length == buffer.length )
			buffer = Arrays.copyOf( buffer, buffer.length * 2 );
		buffer[ length++ ] = b;
	}

	public byte[] toByteArray()
	{
		// Trimmed to the bytes appended; later appends do not change the returned array.
		return Arrays.copyOf( buffer, length );
	}
}
