// Stand-in for the Amazon APS SDK's DTBAdSize (not the real SDK): a requested size and the slot it
// is for.
package com.amazon.device.ads;

public class DTBAdSize
{
	private final int width;
	private final int height;
	final String slotUUID;

	public DTBAdSize( int width, int height, String slotUUID )
	{
		this.width = width;
		this.height = height;
		this.slotUUID = slotUUID;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** A full-screen slot: it has no fixed size, so width and height are 0. */
	public static class DTBInterstitialAdSize extends DTBAdSize
	{
		public DTBInterstitialAdSize( String slotUUID )
		{
			super( 0, 0, slotUUID );
		}
	}
}
