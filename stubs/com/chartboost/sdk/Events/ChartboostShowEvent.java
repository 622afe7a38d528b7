// Stand-in for the Chartboost SDK's ChartboostShowEvent (not the real SDK): marks a banner show; the callers read
// nothing from it.
package com.chartboost.sdk.Events;

public final class ChartboostShowEvent
{
}
