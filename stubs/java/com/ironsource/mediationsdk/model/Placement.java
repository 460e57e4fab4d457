/*
 * Stand-in for IronSource mediation's com.ironsource.mediationsdk.model.Placement (the placement an
 * ad was shown for, handed to the rewarded video listener).
 */
package com.ironsource.mediationsdk.model;

public class Placement
{
}
