// Stand-in for the Google Mobile Ads SDK's AdError (not the real SDK): an error with a message.
package com.google.android.gms.ads;

public class AdError
{
	private final String message;

	public AdError( String message )
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
