/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException:
 * thrown when Play services need a user action (update, enable). Checked, as the callers catch it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
	public GooglePlayServicesRepairableException(int connectionStatusCode, String message)
	{
		super(message + " (status " + connectionStatusCode + ")");
	}
}
