package com.pribelix.android.sdk.internal.location.geo;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the enter and exit transitions of a geofencing event, with the ids of the geofences that
 * triggered them, to the Mode2 service, which asks the server for their geo messages.
 */
public class GeofenceTransitionService {
    private final GeoLocationService geoLocationService;

    public GeofenceTransitionService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    public void processEvent(GeofencingEvent event) {
        int transitionType = event.getGeofenceTransition();
        if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER && transitionType != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Logger.w("Geofence transition type not handled: " + transitionType);
            return;
        }

        List<String> regionIds = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            regionIds.add(geofence.getRequestId());
        }
        Logger.d("Geofence transition " + transitionType + " for " + regionIds);
        geoLocationService.getMode2Service().sendMessageForTransition(transitionType, regionIds);
    }
}
