// Stand-in for the Facebook Audience Network SDK's AdError class (not the real SDK): the error given to AdListener.onError.
package com.facebook.ads;

public class AdError
{
    private final String message;

    AdError( String message )
    {
        this.message = message;
    }

    public String getErrorMessage()
    {
        return message;
    }

    static AdError noFill( String placementId )
    {
        return new AdError( "No fill for placement '" + placementId + "'" );
    }
}
