/*
 * Pulls a Location out of a location-update broadcast's extras and forwards it to the context's
 * GeoMode1Service with the flag false. Broadcasts without a location are ignored.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.location.geo.GeoMode1Service;
import com.pribelix.android.sdk.internal.log.Logger;

@Deprecated
public class SignificantDistanceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("onReceive (SignificantDistanceReceiver)");
        try {
            Bundle b = intent.getExtras();
            // With no extras, b is null and this line throws, which the catch below logs.
            Logger.v("Bundle : "+b.keySet().toString());


            String LOCATION_KEY = "com.google.android.location.LOCATION";


            // A missing key yields null and the update is skipped; a value of another type throws
            // ClassCastException, which the catch logs.
            Location loc = (Location)b.get(LOCATION_KEY);

            if (loc != null) {
                Logger.v("Location : "+loc.toString());

                GeoMode1Service.geoLocationService(context).receivedLocation(loc,false);
            }
        }catch(Exception ex){
            // Exceptions are logged as warnings so the receiver never throws.
            Logger.w("Exception caught in the significant location distance listener: "+ex);

        }
    }

}
