// Stand-in for the OM SDK's AdSessionConfiguration class (not the real SDK): creative type, impression type and owners.
package com.iab.omid.library.mobilityware.adsession;

public final class AdSessionConfiguration
{
    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration( CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
                                    Owner mediaEventsOwner, boolean isolateVerificationScripts )
    {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration( CreativeType creativeType, ImpressionType impressionType,
                                                                       Owner impressionOwner, Owner mediaEventsOwner,
                                                                       boolean isolateVerificationScripts )
    {
        // Only nulls are checked here, so an impression owner of NONE is accepted, while the OM
        // SDK rejects that owner with an IllegalArgumentException.
        if ( creativeType == null || impressionType == null || impressionOwner == null )
            throw new IllegalArgumentException( "Creative type, impression type and impression owner are required" );
        return new AdSessionConfiguration( creativeType, impressionType, impressionOwner, mediaEventsOwner,
                isolateVerificationScripts );
    }
}
