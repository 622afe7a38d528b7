// Stand-in for the Vungle SDK's AdConfig class (not the real SDK): play settings.
package com.vungle.warren;

public class AdConfig
{
    public enum AdSize
    {
        BANNER,
        BANNER_LEADERBOARD
    }

    private boolean backButtonImmediatelyEnabled;
    private boolean muted;

    public void setBackButtonImmediatelyEnabled( boolean enabled )
    {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setMuted( boolean muted )
    {
        this.muted = muted;
    }
}
