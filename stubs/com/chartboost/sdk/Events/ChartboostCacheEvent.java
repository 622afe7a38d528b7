// Stand-in for the Chartboost SDK's ChartboostCacheEvent (not the real SDK): marks a banner cache result; the callers read
// nothing from it.
package com.chartboost.sdk.Events;

public final class ChartboostCacheEvent
{
}
