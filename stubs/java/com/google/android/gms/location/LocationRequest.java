/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (what a
 * FusedLocationApi request asks for). Only the members the project uses. The stand-in serves
 * high-accuracy requests from the platform's GPS provider and all others from its passive
 * provider, which passes on every location the device gets.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval;
    private long expirationDuration = Long.MAX_VALUE;
    private float smallestDisplacement;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.PASSIVE_PROVIDER;
    }

    /** The platform takes one minimum time between updates. */
    long getMinTime() {
        return Math.min(interval, fastestInterval);
    }

    long getExpirationDuration() {
        return expirationDuration;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
