/*
 * Turns a geofence broadcast into a GeofencingEvent and passes it to a new
 * GeofenceTransitionService built on the context's GeoLocationService. An event flagged with an
 * error is logged and dropped.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionService;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * Handles Geofence Transition events.
 */
@Deprecated
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d("Geofence transition handler called.");
        try {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event.hasError()) {
                Logger.e("Geofence event error code:" + event.getErrorCode());
                return;
            }
            // A fresh service is created for each broadcast, so no state is kept between
            // transitions here.
            new GeofenceTransitionService(
                    GeoLocationService.geoLocationService(context)).processEvent(event);
        }
        catch(Exception e){
            // Any exception, including one raised while reading the intent, is logged so the
            // broadcast never crashes the app.
            Logger.e("Exception caught in the geofence transition listener: "+e);
        }
    }
}
