// Stand-in for the MWEventService library's MWEventService class (not the real library): the shared instance, and an
// upload of queued events; the stand-in queues none, so an upload only counts itself and runs its callback on the main looper.
package com.cyreno.mweventservice;

import standin.StandIn;

public class MWEventService
{
    /** Null until sharedInstance() first creates the service. */
    public static MWEventService sharedInstance;

    /** How many uploads were asked for. */
    public int uploads;

    public static synchronized MWEventService sharedInstance()
    {
        if ( sharedInstance == null )
            sharedInstance = new MWEventService();
        return sharedInstance;
    }

    public void uploadEventsWithCallback( Runnable callback )
    {
        uploads++;
        System.out.println( "MWEventService: upload of queued events (none queued in the stand-in)" );
        if ( callback != null )
            StandIn.post( callback );
    }
}
