// Stand-in for the ironSource SDK's SupersonicConfig class (not the real SDK): holds the client-side callbacks setting.
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig
{
    private static final SupersonicConfig config = new SupersonicConfig();
    private boolean clientSideCallbacks;

    private SupersonicConfig() {}

    public static SupersonicConfig getConfigObj()
    {
        return config;
    }

    public void setClientSideCallbacks( boolean clientSideCallbacks )
    {
        this.clientSideCallbacks = clientSideCallbacks;
    }
}
