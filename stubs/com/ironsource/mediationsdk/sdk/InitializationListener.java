// Stand-in for the ironSource SDK's InitializationListener interface (not the real SDK): told when init completes.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener
{
    void onInitializationComplete();
}
