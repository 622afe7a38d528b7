// Stand-in support shared by the ad-SDK stand-ins in stubs/ (not part of any real SDK): whether a load
// fills, and delivery of SDK callbacks on the main looper as the real SDKs do.
package standin;

import android.os.Handler;
import android.os.Looper;

public final class StandIn
{
	/** Only a test's own call may switch fill off. */
	public static boolean fill = true;
	/** Only a test's own call may make starts and shows fail (Unity's show, Google's interstitial show, Vungle's start, ironSource's caps). */
	public static boolean fail;

	private StandIn() {}

	/** A load of a non-empty id fills while fill is on; an empty id never fills. */
	public static boolean fills( String id )
	{
		return fill && id != null && !id.isEmpty();
	}

	public static void post( Runnable r )
	{
		new Handler( Looper.getMainLooper() ).post( r );
	}
}
