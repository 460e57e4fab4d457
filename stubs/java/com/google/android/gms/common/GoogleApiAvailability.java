/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (the
 * availability check of Play services). The Play services used by this project are stand-ins
 * bundled with the app (stubs/java), so they are present wherever the app runs and the check
 * answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return s_instance;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
