/*
 * Receives Play services location updates from a significant-distance request and forwards the
 * latest location to GeoLocationService, with false as the second argument. An intent without a
 * location result is only logged, and any exception raised while handling is caught and logged so
 * it does not leave the handler.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoSignificantDistanceHandler implements ServiceHandler
{

	    public void handleIntent(Context context, Intent intent) {
            Logger.v("onReceive (SignificantDistanceReceiver)");

            try {

                // extractResult gives null when the intent carries no location result, which the
                // next branch logs and ignores.
                final LocationResult locationResult = LocationResult.extractResult(intent);

                if (locationResult == null) {
                    Logger.v("Got Null Location");
                } else {
                    Location location = locationResult.getLastLocation();

                    informGeoService(context, location);
                }
            } catch (Exception e) {
                Logger.w("Exception caught in the significant location distance listener: " + e);
            }
        }



    public void informGeoService(Context context, Location location)
    {
        if (location != null) {
            // Logs the fix's age in whole seconds; for example, a fix taken 5,400 ms ago logs 5.
            Logger.v("Location age " +(System.currentTimeMillis() -  location.getTime()) / 1000);
            Logger.v("Location : " + location.toString());
            GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
            geoLocationService.receivedLocation(location, false);
        }
    }
}
