// Stand-in for the Chartboost SDK's ChartboostClickEvent (not the real SDK): marks a banner click; the callers read
// nothing from it.
package com.chartboost.sdk.Events;

public final class ChartboostClickEvent
{
}
