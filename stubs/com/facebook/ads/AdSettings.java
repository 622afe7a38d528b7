// Stand-in for the Facebook Audience Network SDK's AdSettings class (not the real SDK): keeps the data processing options it is given.
package com.facebook.ads;

public final class AdSettings
{
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    private AdSettings() {}

    public static void setDataProcessingOptions( String[] options )
    {
        setDataProcessingOptions( options, 0, 0 );
    }

    public static void setDataProcessingOptions( String[] options, int country, int state )
    {
        AdSettings.dataProcessingOptions = options == null ? new String[0] : options.clone();
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
