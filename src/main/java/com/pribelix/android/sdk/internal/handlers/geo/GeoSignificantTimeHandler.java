/*
 * Handles location updates from a significant-time request and forwards a location to
 * GeoLocationService. Unlike the distance handler, an intent without a location result starts a
 * lookup of the last known location through GeoHelper, whose callback feeds the same
 * informGeoService path. Exceptions raised while handling the intent are caught and logged.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoHelper;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoSignificantTimeHandler implements ServiceHandler {

	    public void handleIntent(final Context context, final Intent intent) {
                Logger.v("onReceive (SignificantTimeReceiver)");

                try {
                    final LocationResult locationResult = LocationResult.extractResult(intent);

                    //Location may be null, in this case request the last known location
                    if (locationResult == null) {
                        Logger.v("Null location, getting last known location");
                        // If GeoHelper calls back after handleIntent has returned, exceptions
                        // raised inside the callback are not caught by this try block.
                        GeoHelper.getLastLocation(context, new GeoHelper.LocationCallback()
                        {
                            @Override
                            public void onLocation(Location location)
                            {
                                informGeoService(context, location);
                            }
                        });
                    } else {
                        Location location = locationResult.getLastLocation();

                        informGeoService(context, location);
                    }
                } catch (Exception e) {
                    Logger.w("Exception caught in the significant location time listener: " + e);
                }
            }

    public void informGeoService(Context context, Location location)
    {
        // Both callers rely on this check, so a null location is dropped without a log entry.
        if(location != null)
        {
            Logger.v("Location : " + location.toString());
            GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
            geoLocationService.receivedLocation(location, false);
        }
    }

}
