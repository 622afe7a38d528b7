// Stand-in for the OM SDK's AdSession class (not the real SDK): records in public fields whether it started and finished,
// the registered ad view, the friendly obstructions and the events reported through AdEvents and MediaEvents.
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import com.iab.omid.library.mobilityware.Omid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdSession
{
    public View adView;
    public final List<View> friendlyObstructions = new ArrayList<>();
    public boolean started;
    public boolean finished;
    /** Events in the order reported, e.g. "loaded", "impressionOccurred", "start", "firstQuartile". */
    public final List<String> events = Collections.synchronizedList( new ArrayList<>() );

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;

    private AdSession( AdSessionConfiguration configuration, AdSessionContext context )
    {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession( AdSessionConfiguration configuration, AdSessionContext context )
    {
        if ( !Omid.isActive() )
            throw new IllegalStateException( "Method called before OM SDK activation" );
        if ( configuration == null || context == null )
            throw new IllegalArgumentException( "Configuration and context are required" );
        return new AdSession( configuration, context );
    }

    public void registerAdView( View view )
    {
        adView = view;
    }

    public void addFriendlyObstruction( View view, FriendlyObstructionPurpose purpose, String detailedReason )
    {
        if ( view != null && !friendlyObstructions.contains( view ) )
            friendlyObstructions.add( view );
    }

    public void start()
    {
        started = true;
    }

    public void finish()
    {
        finished = true;
    }
}
