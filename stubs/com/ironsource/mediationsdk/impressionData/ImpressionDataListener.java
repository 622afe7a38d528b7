// Stand-in for the ironSource SDK's ImpressionDataListener interface (not the real SDK): told of each impression.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener
{
    void onImpressionSuccess( ImpressionData impressionData );
}
