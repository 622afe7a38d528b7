// Stand-in for the OM SDK's VerificationScriptResource class (not the real SDK): a vendor's verification script.
package com.iab.omid.library.mobilityware.adsession;

import java.net.URL;

public final class VerificationScriptResource
{
    private final String vendorKey;
    private final URL url;
    private final String parameters;

    private VerificationScriptResource( String vendorKey, URL url, String parameters )
    {
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters( String vendorKey, URL url, String parameters )
    {
        if ( vendorKey == null || vendorKey.isEmpty() || url == null )
            throw new IllegalArgumentException( "Vendor key and URL are required" );
        return new VerificationScriptResource( vendorKey, url, parameters );
    }
}
