/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the outcome
 * of a Play services availability check or connection). Only the members the project uses.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;

	private final int mStatusCode;

	public ConnectionResult(int statusCode)
	{
		mStatusCode = statusCode;
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{statusCode=" + (mStatusCode == SUCCESS ? "SUCCESS" : String.valueOf(mStatusCode)) + "}";
	}
}
