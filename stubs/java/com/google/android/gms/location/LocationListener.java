/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener (receives
 * the locations of a FusedLocationApi request). Only the members the project uses.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
