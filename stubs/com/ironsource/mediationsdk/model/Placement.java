// Stand-in for the ironSource SDK's Placement class (not the real SDK): the placement a rewarded video callback refers to.
package com.ironsource.mediationsdk.model;

public class Placement
{
}
