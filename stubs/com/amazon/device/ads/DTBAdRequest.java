// Stand-in for the Amazon APS SDK's DTBAdRequest (not the real SDK): a bid request for a slot that
// succeeds, on the main looper, with a response built from the requested sizes when the first
// size's slot id is non-empty, and reports no fill otherwise. Nothing is sent anywhere, so
// custom targets are accepted without being kept.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

public class DTBAdRequest
{
	private final List<DTBAdSize> sizes = new ArrayList<>();

	public void putCustomTarget( String key, String value )
	{
	}

	public void setSizes( DTBAdSize... adSizes )
	{
		sizes.clear();
		sizes.addAll( Arrays.asList( adSizes ) );
	}

	public void loadAd( final DTBAdCallback callback )
	{
		final List<DTBAdSize> requested = new ArrayList<>( sizes );
		final String slot = requested.isEmpty() ? null : requested.get( 0 ).slotUUID;
		final boolean fills = StandIn.fills( slot );
		StandIn.post( () -> {
			if (fills)
				callback.onSuccess( new DTBAdResponse( requested ) );
			else
				callback.onFailure( new AdError( "No fill for slot '" + slot + "'" ) );
		} );
	}
}
