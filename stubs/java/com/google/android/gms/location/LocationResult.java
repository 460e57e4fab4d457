/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationResult (the
 * location a FusedLocationApi PendingIntent request delivers). Only the members the project uses.
 * The stand-in's PendingIntent requests are the platform's, which put the location under
 * LocationManager.KEY_LOCATION_CHANGED.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    /** Null when the intent carries no location. */
    public static LocationResult extractResult(Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
