// Stand-in for the Amazon APS SDK's DTBAdResponse (not the real SDK): a bid response holding the
// sizes that were requested; its keywords carry the price point SDKUtilities reads from it.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse
{
	private final List<DTBAdSize> ads;

	DTBAdResponse( List<DTBAdSize> ads )
	{
		this.ads = ads;
	}

	public List<DTBAdSize> getDTBAds()
	{
		return ads;
	}

	public String getMoPubKeywords()
	{
		return "amznslots:" + SDKUtilities.getPricePoint( this );
	}
}
