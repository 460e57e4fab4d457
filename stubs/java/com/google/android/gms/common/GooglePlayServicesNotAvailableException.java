/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException:
 * thrown when Play services are missing. Checked, as the callers catch it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode)
	{
		super("Google Play services not available, error " + errorCode);
		this.errorCode = errorCode;
	}
}
