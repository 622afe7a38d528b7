// Stand-in for the Amazon APS SDK's AdError (not the real SDK): the error a failed bid request
// reports; the stand-in uses it for no fill.
package com.amazon.device.ads;

public class AdError
{
	private final String message;

	AdError( String message )
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
