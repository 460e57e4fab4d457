package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geo region as the server sends it in "geo_regions". The id is the key it is saved,
 * monitored and tracked under; the segment id names it in geo content requests.
 */
public class SimpleGeofence {
    private final String id;
    private final String name;
    private final String segworksId;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public SimpleGeofence(JSONObject geoRegion) throws JSONException {
        id = geoRegion.getString("id");
        name = geoRegion.optString("name");
        segworksId = geoRegion.getString("segment_id");
        latitude = geoRegion.getDouble("latitude");
        longitude = geoRegion.getDouble("longitude");
        radius = (float) geoRegion.getDouble("radius");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSegworksId() {
        return segworksId;
    }

    /**
     * True when the location is within the radius of the centre.
     */
    public boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    /**
     * The geofence monitored for this region: enter and exit are reported under the id.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
