// Stand-in for the Chartboost SDK's ChartboostShowError (not the real SDK): marks a banner show failure; the callers read
// nothing from it.
package com.chartboost.sdk.Events;

public final class ChartboostShowError
{
}
