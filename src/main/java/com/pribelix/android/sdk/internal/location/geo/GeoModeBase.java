package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

/**
 * What the Mode1 and Mode2 services share: the geo state, the monitor and the geofence requests,
 * and keeping the geofences around a received location up to date.
 */
public abstract class GeoModeBase {
    protected LocationSettings locationSettings;
    protected LocationMonitor locationMonitor;
    protected GeofenceApi geofenceApi;

    /**
     * The same fix: equal latitude, longitude and time.
     */
    protected boolean locationsAreEqual(Location first, Location second) {
        return first.getLatitude() == second.getLatitude()
                && first.getLongitude() == second.getLongitude()
                && first.getTime() == second.getTime();
    }

    /**
     * Requests the geofences near the location when none were requested yet, when the last
     * request did not succeed, or when the location is farther than the refresh distance from
     * where they were last requested.
     */
    protected void processLocationForUpdatingGeofences(Location location) {
        Location requestLocation = locationSettings.getGeofenceRequestLocation();
        boolean lastRequestSucceeded = locationSettings.getGeofenceRequestSuccessTime() >= locationSettings.getGeofenceRequestAttemptTime();

        if (requestLocation == null || !lastRequestSucceeded
                || requestLocation.distanceTo(location) > locationSettings.getRegionRefreshDistance()) {
            Logger.d("Requesting geofences near " + location.getLatitude() + "," + location.getLongitude());
            geofenceApi.requestGeofences(location);
        }
    }
}
