/*
 * Part of the stand-in for Google Play services' geofencing (com.google.android.gms.location): the
 * Geofence that Geofence.Builder builds and GeofencingEvent reports.
 */
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean reports(int transition) {
        return (transitionTypes & transition) != 0;
    }
}
