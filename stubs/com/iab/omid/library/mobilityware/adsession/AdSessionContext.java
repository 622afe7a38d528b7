// Stand-in for the OM SDK's AdSessionContext class (not the real SDK): what an ad session measures (a web view or native
// content with the OM script and verification scripts).
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext
{
    private final Partner partner;
    private final WebView webView;
    private final String omidJsScript;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext( Partner partner, WebView webView, String omidJsScript,
                              List<VerificationScriptResource> resources, String customReferenceData )
    {
        if ( partner == null )
            throw new IllegalArgumentException( "Partner is null" );
        this.partner = partner;
        this.webView = webView;
        this.omidJsScript = omidJsScript;
        // A null list becomes an empty one in this stub, while the OM SDK rejects a null
        // verification script list with an IllegalArgumentException.
        this.verificationScriptResources = resources == null ? new ArrayList<>() : new ArrayList<>( resources );
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext( Partner partner, WebView webView, String customReferenceData )
    {
        if ( webView == null )
            throw new IllegalArgumentException( "WebView is null" );
        return new AdSessionContext( partner, webView, null, null, customReferenceData );
    }

    public static AdSessionContext createNativeAdSessionContext( Partner partner, String omidJsScript,
                                                                 List<VerificationScriptResource> verificationScriptResources,
                                                                 String customReferenceData )
    {
        if ( omidJsScript == null || omidJsScript.isEmpty() )
            throw new IllegalArgumentException( "OM SDK JS script content is empty" );
        return new AdSessionContext( partner, null, omidJsScript, verificationScriptResources, customReferenceData );
    }
}
