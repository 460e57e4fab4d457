/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the outcome
 * of a Play services availability check or connection). Only the members the project uses.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
