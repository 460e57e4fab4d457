/*
 * Stand-in for IronSource mediation's com.ironsource.mediationsdk.model.Placement (the placement an
 * ad was shown for, handed to the rewarded video listener).
 */
package com.ironsource.mediationsdk.model;

public class Placement
{
	private final String mPlacementName;

	public Placement(String placementName)
	{
		mPlacementName = placementName;
	}

	@Override
	public String toString()
	{
		return "placement name: " + mPlacementName;
	}
}
