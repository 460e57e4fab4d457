/*
 * Reads a geofencing event from an intent and, unless the event reports an error, hands it to a
 * new GeofenceTransitionService built around the GeoLocationService for this context. An error
 * event only has its code logged, and any exception during handling is caught and logged.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoTransitionHandler implements ServiceHandler {

    public GeoTransitionHandler()
    {

    }

    @Override
    public void handleIntent(final Context context, final Intent intent)
    {
        Logger.d("Geofence transition handler called.");
        try {
            final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // An event with an error is logged by its code only, so processEvent only ever
            // receives events that have no error.
            if (event.hasError()) {
                Logger.e("Geofence event error code:" + event.getErrorCode());
            } else {
                GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);

                GeofenceTransitionService geofenceTransitionService = new GeofenceTransitionService(geoLocationService);
                geofenceTransitionService.processEvent(event);
            }
        }
        catch(Exception e)
        {
            Logger.e("Exception caught in the geofence transition listener: " + e);
        }
    }
}
