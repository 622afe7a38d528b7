// Stand-in for the ironSource SDK's IronSourceError class (not the real SDK): an error code and message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError
{
    private final int code;
    private final String message;

    public IronSourceError( int code, String message )
    {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode()
    {
        return code;
    }

    public String getErrorMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "errorCode:" + code + ", errorMessage:" + message;
    }
}
