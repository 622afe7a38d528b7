// Stand-in for the ironSource SDK's OfferwallListener interface (not the real SDK): offerwall availability, show and credit callbacks.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener
{
    void onOfferwallAvailable( boolean available );

    void onOfferwallOpened();

    void onOfferwallShowFailed( IronSourceError error );

    /** @return true when the credits were handled, so they are not delivered again */
    boolean onOfferwallAdCredited( int credits, int totalCredits, boolean totalCreditsFlag );

    void onGetOfferwallCreditsFailed( IronSourceError error );

    void onOfferwallClosed();
}
