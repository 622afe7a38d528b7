// Stand-in for the Unity Ads SDK's MetaData class (not the real SDK): values set here are kept once committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData
{
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData( Context context )
    {
    }

    public void set( String key, Object value )
    {
        values.put( key, value );
    }

    /**
     * Committed values are only stored here; the real SDK acts on them.
     */
    public void commit()
    {
        synchronized ( committed )
        {
            committed.putAll( values );
        }
    }
}
