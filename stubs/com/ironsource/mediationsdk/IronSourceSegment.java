// Stand-in for the ironSource SDK's IronSourceSegment class (not the real SDK): custom segment values.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment
{
    private final Map<String, String> custom = new HashMap<>();

    public void setCustom( String key, String value )
    {
        custom.put( key, value );
    }
}
