// Stand-in for the ironSource SDK's ImpressionData class (not the real SDK): what the stand-in knows of an impression; it has no revenue data, so those getters answer null.
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData
{
    private final String adUnit;
    private final String auctionId;
    private final String instanceId;

    public ImpressionData( String adUnit, String auctionId, String instanceId )
    {
        this.adUnit = adUnit;
        this.auctionId = auctionId;
        this.instanceId = instanceId;
    }

    public String getAdUnit()
    {
        return adUnit;
    }

    public String getAuctionId()
    {
        return auctionId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    /** The network that served the impression: the stand-in itself. */
    public String getAdNetwork()
    {
        return "stand-in";
    }

    public String getInstanceName()
    {
        return null;
    }

    public Double getRevenue()
    {
        return null;
    }

    public String getPrecision()
    {
        return null;
    }

    public String getAb()
    {
        return null;
    }

    public String getSegmentName()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "adUnit:" + adUnit + ", auctionId:" + auctionId + ", instanceId:" + instanceId;
    }
}
