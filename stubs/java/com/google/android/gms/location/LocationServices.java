/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (entry to
 * the fused location and geofencing APIs). Only the members the project uses. Both APIs are
 * served by the platform's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
