// Stand-in for the Amazon APS SDK's DTBAdCallback (not the real SDK).
package com.amazon.device.ads;

public interface DTBAdCallback
{
	void onFailure( AdError adError );

	void onSuccess( DTBAdResponse adResponse );
}
