// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not the real SDK): handed to the
// completion listener; the callers read nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus
{
}
