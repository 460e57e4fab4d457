/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (names an API a
 * GoogleApiClient is built for). Only the members the project uses.
 */
package com.google.android.gms.common.api;

public final class Api {
}
