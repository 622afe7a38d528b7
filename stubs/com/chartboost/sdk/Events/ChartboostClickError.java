// Stand-in for the Chartboost SDK's ChartboostClickError (not the real SDK): marks a banner click failure; the callers read
// nothing from it.
package com.chartboost.sdk.Events;

public final class ChartboostClickError
{
}
